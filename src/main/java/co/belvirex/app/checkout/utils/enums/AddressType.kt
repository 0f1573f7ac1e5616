/*
 * Marks an address as shipping or billing, with a check for each.
 */
package co.belvirex.app.checkout.utils.enums

enum class AddressType {

    SHIPPING,
    BILLING;

    fun isShipping() = this == SHIPPING

    fun isBilling() = this == BILLING
}
