package co.belvirex.app.checkout.models

/**
 * A mailing address, with the Storefront API's field names.
 */
data class Address(
    val firstName: String? = null,
    val lastName: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val city: String? = null,
    val province: String? = null,
    val zip: String? = null,
    val country: String? = null
)
