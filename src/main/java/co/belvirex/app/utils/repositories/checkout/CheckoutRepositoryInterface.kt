/*
 * Declares the checkout operations screens call, each reporting through callbacks. In
 * CheckoutRepository, those callbacks run on the main thread through runService. The payment type
 * comes from createCheckout and is then read-only, while the card, billing address and store are
 * set by callers before completing.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.models.settings.PickupStore
import co.belvirex.app.utils.enums.PaymentType

interface CheckoutRepositoryInterface {
    // The persisted checkout: its id and payment type outlive the process.
    val checkoutId: String?
    val paymentType: PaymentType?
    // Kept in memory for the checkout in progress.
    var creditCard: CreditCard?
    var billingAddress: Address?
    var selectedStore: PickupStore?

    fun getCheckout(): Checkout?
    fun fetchCheckout(success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    /**
     * Replaces the persisted checkout id with the new checkout's id.
     */
    fun createCheckout(items: List<CartItem>, paymentType: PaymentType, success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    fun associateCustomer(success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    fun updateShippingAddress(address: Address, success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    fun fetchShippingRates(success: (List<ShippingRate>) -> Unit, failure: (Exception) -> Unit)
    fun updateShippingLine(rate: ShippingRate, success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    fun updateNote(note: String, success: (Checkout) -> Unit, failure: (Exception) -> Unit)
    /**
     * completeNativeCheckout needs creditCard set; webCheckoutCompleted only clears local state.
     */
    fun completeNativeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit)
    fun completeFreeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit)
    fun webCheckoutCompleted()
}
