package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.models.settings.PickupStore
import co.belvirex.app.utils.enums.PaymentType

object CheckoutRepository : CheckoutRepositoryInterface {
    override val checkoutId: String? get() = TODO()
    override val paymentType: PaymentType? get() = TODO()
    override var creditCard: CreditCard? = null
    override var billingAddress: Address? = null
    override var selectedStore: PickupStore? = null
    override fun getCheckout(): Checkout? = TODO()
    override fun fetchCheckout(success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun createCheckout(items: List<CartItem>, paymentType: PaymentType, success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun associateCustomer(success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun updateShippingAddress(address: Address, success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun fetchShippingRates(success: (List<ShippingRate>) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun updateShippingLine(rate: ShippingRate, success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun updateNote(note: String, success: (Checkout) -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun completeNativeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit): Unit = TODO()
    override fun completeFreeCheckout(completionHandler: () -> Unit, errorHandler: (Exception) -> Unit): Unit = TODO()
    override fun webCheckoutCompleted(): Unit = TODO()
}
