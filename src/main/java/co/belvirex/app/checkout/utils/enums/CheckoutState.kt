/*
 * The three stages ProcessingActivity shows for an order being placed.
 */
package co.belvirex.app.checkout.utils.enums

enum class CheckoutState {
    PROCESSING,
    COMPLETE,
    OUT_OF_STOCK
}
