package co.belvirex.app.checkout.utils.sealeds

import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.checkout.LineItem
import co.belvirex.app.models.checkout.Money
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.models.settings.PickupStore

/**
 * The rows of the checkout screen, in the order they show. Addresses arrive as display text.
 */
sealed class CheckoutItem {

    // Shown only while the customer is signed out.
    object Session : CheckoutItem()

    /**
     * Either value may be null on its own. The row shows a separate prompt for each one that is
     * missing.
     */
    class Shipping(val address: String?, val rate: ShippingRate?) : CheckoutItem()

    // Shown only when the chosen rate is store pickup; the store is null until one is picked.
    class SelectedStore(val store: PickupStore?) : CheckoutItem()

    class CardPayment(
        val card: CreditCard?,
        val billingAddress: String?,
        val hasSelectedStore: Boolean,
        val billingEqualsShipping: Boolean
    ) : CheckoutItem()

    /**
     * The money values stay null until known. The row then shows a dash for shipping and an empty
     * amount for subtotal and total. A blank note counts as no note.
     */
    class Summary(
        val lineItems: List<LineItem>,
        val subtotal: Money?,
        val shipping: Money?,
        val total: Money?,
        val note: String?
    ) : CheckoutItem()
}
