/*
 * Drives one checkout on the shop through its Storefront GraphQL mutations and queries. Each
 * mutation goes through mutate and each completion through complete, and both keep the checkout
 * the shop returns in memory. Every operation uses the checkoutId held in PreferencesHelper, so
 * createCheckout must succeed before the others can name a checkout. The card, billing address and
 * pickup store live only in memory. forgetCheckout wipes the cart, the persisted id and all of
 * these once a payment has gone through.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.models.settings.PickupStore
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.toCartItem
import co.belvirex.app.utils.helpers.CHECKOUT_FIELDS
import co.belvirex.app.utils.helpers.CheckoutPayload
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.ShippingRatesNode
import co.belvirex.app.utils.helpers.Storefront
import co.belvirex.app.utils.helpers.toUserException
import co.belvirex.app.utils.pokos.OutOfStockError
import co.belvirex.app.utils.repositories.cart.CartRepository
import java.util.UUID

/**
 * Each document that spreads CheckoutFields appends the fragment's definition, because a GraphQL
 * document must define every fragment it uses.
 */
private const val CHECKOUT = """
query checkout(${'$'}id: ID!) {
  node(id: ${'$'}id) { ...CheckoutFields }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_CREATE = """
mutation checkoutCreate(${'$'}input: CheckoutCreateInput!) {
  checkoutCreate(input: ${'$'}input) { checkout { ...CheckoutFields } checkoutUserErrors { code field message } }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_CUSTOMER_ASSOCIATE = """
mutation checkoutCustomerAssociateV2(${'$'}checkoutId: ID!, ${'$'}customerAccessToken: String!) {
  checkoutCustomerAssociateV2(checkoutId: ${'$'}checkoutId, customerAccessToken: ${'$'}customerAccessToken) {
    checkout { ...CheckoutFields } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_SHIPPING_ADDRESS_UPDATE = """
mutation checkoutShippingAddressUpdateV2(${'$'}checkoutId: ID!, ${'$'}shippingAddress: MailingAddressInput!) {
  checkoutShippingAddressUpdateV2(checkoutId: ${'$'}checkoutId, shippingAddress: ${'$'}shippingAddress) {
    checkout { ...CheckoutFields } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

/**
 * No fragment is appended here, because this query spreads none and selects only what
 * ShippingRatesNode reads.
 */
private const val AVAILABLE_SHIPPING_RATES = """
query availableShippingRates(${'$'}checkoutId: ID!) {
  node(id: ${'$'}checkoutId) {
    id
    ... on Checkout { availableShippingRates { ready shippingRates { handle title priceV2 { amount currencyCode } } } }
  }
}"""

private const val CHECKOUT_SHIPPING_LINE_UPDATE = """
mutation checkoutShippingLineUpdate(${'$'}checkoutId: ID!, ${'$'}shippingRateHandle: String!) {
  checkoutShippingLineUpdate(checkoutId: ${'$'}checkoutId, shippingRateHandle: ${'$'}shippingRateHandle) {
    checkout { ...CheckoutFields } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_ATTRIBUTES_UPDATE = """
mutation checkoutAttributesUpdateV2(${'$'}checkoutId: ID!, ${'$'}input: CheckoutAttributesUpdateV2Input!) {
  checkoutAttributesUpdateV2(checkoutId: ${'$'}checkoutId, input: ${'$'}input) {
    checkout { ...CheckoutFields } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_COMPLETE_FREE = """
mutation checkoutCompleteFree(${'$'}checkoutId: ID!) {
  checkoutCompleteFree(checkoutId: ${'$'}checkoutId) {
    checkout { ...CheckoutFields } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

private const val CHECKOUT_COMPLETE_WITH_CREDIT_CARD = """
mutation checkoutCompleteWithCreditCardV2(${'$'}checkoutId: ID!, ${'$'}payment: CreditCardPaymentInputV2!) {
  checkoutCompleteWithCreditCardV2(checkoutId: ${'$'}checkoutId, payment: ${'$'}payment) {
    checkout { ...CheckoutFields } payment { id errorMessage } checkoutUserErrors { code field message }
  }
}""" + CHECKOUT_FIELDS

object CheckoutRepository : CheckoutRepositoryInterface {

    // The last checkout the shop answered; it counts only while it is the persisted one.
    private var checkout: Checkout? = null

    /**
     * Read from preferences on every access, so it follows createCheckout and forgetCheckout at
     * once.
     */
    override val checkoutId: String? get() = PreferencesHelper.checkoutId
    override val paymentType: PaymentType? get() = PreferencesHelper.checkoutPaymentType
    /**
     * These three live only in process memory and are lost when the process dies.
     */
    override var creditCard: CreditCard? = null
    override var billingAddress: Address? = null
    override var selectedStore: PickupStore? = null

    /**
     * After a process restart the cache is empty, so this returns null until fetchCheckout or a
     * mutation runs again.
     */
    override fun getCheckout(): Checkout? = checkout?.takeIf { it.id == checkoutId }

    override fun fetchCheckout(success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        // The operation is "checkout", but its root field is node, hence resultKey. A null node
        // fails instead of passing null on.
        Storefront.send("checkout", CHECKOUT, mapOf("id" to checkoutId), Checkout::class.java, resultKey = "node",
            success = { result ->
                if (result == null) failure(Exception("No checkout $checkoutId")) else keep(result, success)
            }, failure = failure)
    }

    // The new checkout becomes the persisted one, with the payment type it was made for.
    override fun createCheckout(items: List<CartItem>, paymentType: PaymentType, success: (Checkout) -> Unit,
                                failure: (Exception) -> Unit) {
        // Gson serialises each map as a JSON object, e.g. {"variantId": …, "quantity": 2}.
        val lineItems = items.map { mapOf("variantId" to it.variantId, "quantity" to it.quantity) }
        mutate("checkoutCreate", CHECKOUT_CREATE, mapOf("input" to mapOf("lineItems" to lineItems)), { created ->
            PreferencesHelper.checkoutId = created.id
            PreferencesHelper.checkoutPaymentType = paymentType
            keep(created, success)
        }, failure)
    }

    override fun associateCustomer(success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        // The stored customer token is sent as it stands, so the customer should be signed in
        // first.
        val variables = mapOf("checkoutId" to checkoutId, "customerAccessToken" to PreferencesHelper.customerAccessToken)
        mutate("checkoutCustomerAssociateV2", CHECKOUT_CUSTOMER_ASSOCIATE, variables, { keep(it, success) }, failure)
    }

    override fun updateShippingAddress(address: Address, success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        // Gson serialises the Address by its field names, so those names must match the shop's
        // MailingAddressInput fields.
        val variables = mapOf("checkoutId" to checkoutId, "shippingAddress" to address)
        mutate("checkoutShippingAddressUpdateV2", CHECKOUT_SHIPPING_ADDRESS_UPDATE, variables, { keep(it, success) }, failure)
    }

    // The shop has no rates before the checkout has an address: that is a failure too.
    override fun fetchShippingRates(success: (List<ShippingRate>) -> Unit, failure: (Exception) -> Unit) {
        // rates is null when the node, availableShippingRates or its list is null, or when ready
        // is false, even if a list came back. An empty list with ready true succeeds as an empty
        // list.
        Storefront.send("availableShippingRates", AVAILABLE_SHIPPING_RATES, mapOf("checkoutId" to checkoutId),
            ShippingRatesNode::class.java, resultKey = "node", success = { node ->
                val rates = node?.availableShippingRates?.takeIf { it.ready }?.shippingRates
                if (rates == null) failure(Exception("No shipping rates")) else success(rates)
            }, failure = failure)
    }

    override fun updateShippingLine(rate: ShippingRate, success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        // The handle should be one from the list fetchShippingRates returned for this checkout.
        val variables = mapOf("checkoutId" to checkoutId, "shippingRateHandle" to rate.handle)
        mutate("checkoutShippingLineUpdate", CHECKOUT_SHIPPING_LINE_UPDATE, variables, { keep(it, success) }, failure)
    }

    override fun updateNote(note: String, success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        // Only the note is sent in the input.
        val variables = mapOf("checkoutId" to checkoutId, "input" to mapOf("note" to note))
        mutate("checkoutAttributesUpdateV2", CHECKOUT_ATTRIBUTES_UPDATE, variables, { keep(it, success) }, failure)
    }

    /**
     * The card goes to the vault first; the payment then names the vaulted card and pays what is due,
     * billed to the billing address, or to the shipping address when none was given.
     */
    override fun completeNativeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit) {
        // Without a card no request is made; `return errorHandler(...)` ends the method with the
        // handler's Unit.
        val card = creditCard ?: return errorHandler(IllegalStateException("No card"))
        // A vault failure reaches errorHandler before the shop is called. The amount paid is the
        // cached checkout's paymentDueV2, which is null when getCheckout is. Each call also sends
        // a fresh idempotency key.
        Storefront.vaultCard(card, success = { vaultId ->
            val payment = mapOf(
                "paymentAmount" to getCheckout()?.paymentDueV2,
                "idempotencyKey" to UUID.randomUUID().toString(),
                "billingAddress" to (billingAddress ?: getCheckout()?.shippingAddress),
                "vaultId" to vaultId
            )
            complete("checkoutCompleteWithCreditCardV2", CHECKOUT_COMPLETE_WITH_CREDIT_CARD,
                mapOf("checkoutId" to checkoutId, "payment" to payment), completionHandler, errorHandler)
        }, failure = errorHandler)
    }

    override fun completeFreeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit) {
        // Needs no card and no vault, just the checkout id.
        complete("checkoutCompleteFree", CHECKOUT_COMPLETE_FREE, mapOf("checkoutId" to checkoutId),
            completionHandler, errorHandler)
    }

    // The shop's web page took the payment.
    override fun webCheckoutCompleted() {
        // Like complete, this runs clearCart, which sets LiveData, so it must be called on the
        // main thread.
        forgetCheckout()
    }

    private fun keep(result: Checkout, success: (Checkout) -> Unit) {
        // The cache is set before success runs, so the callback sees the new checkout through
        // getCheckout.
        checkout = result
        success(result)
    }

    // A mutation succeeds with its checkout; the shop's first user error fails it as a UserException.
    private fun mutate(operation: String, document: String, variables: Map<String, Any?>,
                       success: (Checkout) -> Unit, failure: (Exception) -> Unit) {
        Storefront.send(operation, document, variables, CheckoutPayload::class.java, success = { payload ->
            val result = payload?.checkout
            val error = payload?.checkoutUserErrors.toUserException()
            when {
                // A user error wins even when the payload also carries a checkout. For example, a
                // checkout returned with errors [{message "Email is invalid"}] fails with a
                // UserException of that message.
                error != null -> failure(error)
                result == null -> failure(Exception("No checkout"))
                else -> success(result)
            }
        }, failure = failure)
    }

    /**
     * Lines the shop has too few of fail the completion as an OutOfStockError with those lines, named by
     * their index in the checkout's line items. The completion handler runs before the cart is emptied,
     * so it still sees the items that were bought.
     */
    private fun complete(operation: String, document: String, variables: Map<String, Any?>,
                         completionHandler: () -> Unit, errorHandler: (Exception) -> Unit) {
        // When the payload has no checkout, the cached one is used so stock errors can still be
        // matched to lines. The second field entry is read as the index: field ["lineItems", "2",
        // "quantity"] gives 2, the third line item. Errors whose entry is not a number or is out
        // of range are dropped.
        Storefront.send(operation, document, variables, CheckoutPayload::class.java, success = { payload ->
            val errors = payload?.checkoutUserErrors.orEmpty()
            val result = payload?.checkout ?: checkout
            val shortLines = errors.filter { it.code == "NOT_ENOUGH_IN_STOCK" }
                .mapNotNull { error -> error.field?.getOrNull(1)?.toIntOrNull()?.let { result?.lineItems?.getOrNull(it) } }
            when {
                shortLines.isNotEmpty() -> errorHandler(OutOfStockError(shortLines.map { it.toCartItem() }))
                // errors is non-empty in this branch, so toUserException returns a value.
                errors.isNotEmpty() -> errorHandler(errors.toUserException()!!)
                // A checkout the shop hasn't marked with completedAt fails, and so does a null
                // result.
                result?.completedAt == null -> errorHandler(Exception("Checkout not completed"))
                else -> {
                    // Cached first, so completionHandler's getCheckout returns the completed
                    // checkout; its id still equals the persisted one, since forgetCheckout hasn't
                    // run yet.
                    checkout = result
                    completionHandler()
                    forgetCheckout()
                }
            }
        }, failure = errorHandler)
    }

    // A finished checkout empties the cart and is forgotten, with what was kept in memory for it.
    private fun forgetCheckout() {
        // clearCart also saves the empty list to preferences through productsLiveData's setter.
        CartRepository.clearCart()
        // With the id null, getCheckout returns null from here on, whatever is cached.
        PreferencesHelper.checkoutId = null
        PreferencesHelper.checkoutPaymentType = null
        checkout = null
        creditCard = null
        billingAddress = null
        selectedStore = null
    }
}
