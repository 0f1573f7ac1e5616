package co.belvirex.app.models.recharge

/**
 * Used to combine separate api response objects for charges and subscriptions into a single object.
 */
class ChargesAndSubscriptions(val charges: List<Charge>, val subscriptions: List<Subscription>)
