package co.belvirex.app.checkout.processing

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.belvirex.app.R
import co.belvirex.app.ShopRule
import co.belvirex.app.awaitCall
import co.belvirex.app.awaitMain
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.modules.checkout.CheckoutActivity
import co.belvirex.app.checkout.modules.processing.ProcessingActivity
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The steps before and after the screens under test, as a customer would take them.
 */
object CheckoutSteps {

    /**
     * Every checkout here ships to this Canadian address. Shipping rates are only offered once a
     * checkout has an address, so the rate handles below depend on it.
     */
    val ADDRESS = Address("Ana", "Morel", "1 Front St", null, "Toronto", "ON", "M5J 2X5", "CA")

    /**
     * A signed-in customer's persisted checkout of the cart, shipped to Canada at the rate: what the
     * checkout screen's rows would have saved.
     */
    fun checkoutOf(shop: ShopRule, paymentType: PaymentType, vararg items: CartItem,
                   rate: String = "canada-post-regular"): Checkout {
        shop.signIn()
        shop.fillCart(*items)
        // The steps must run in this order: create the checkout, then set the address, then fetch
        // rates, then pick one. Fetching rates before the address fails, as CheckoutRepositoryTest
        // shows.
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.createCheckout(items.toList(), paymentType, ok, fail) }
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.updateShippingAddress(ADDRESS, ok, fail) }
        val rates = awaitCall<List<ShippingRate>> { ok, fail -> CheckoutRepository.fetchShippingRates(ok, fail) }
        // first throws NoSuchElementException when the shop offers no rate with this handle. A
        // mistyped rate fails here, not later on the screen.
        return awaitCall { ok, fail -> CheckoutRepository.updateShippingLine(rates.first { it.handle == rate }, ok, fail) }
    }

    // The checkout screen as the cart or the dashboard opens it, loaded.
    fun openCheckout(paymentType: PaymentType): CheckoutActivity {
        // The payment type travels under the "paymentType" extra. The processing intent carries
        // the same key onward.
        val intent = AddressableActivities.CHECKOUT_ACTIVITY.getIntentFor("co.belvirex.app").putExtra("paymentType", paymentType)
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
        val submit = activity.findViewById<Button>(R.id.submitOrder)
        // "Loaded" means the submit button has turned enabled. Clicking before that could land on
        // a half-built screen.
        awaitMain { submit.isEnabled }
        return activity
    }

    // Submit, and the screen the checkout screen starts for its answer.
    fun submit(checkout: CheckoutActivity): Intent {
        checkout.findViewById<Button>(R.id.submitOrder).performClick()
        // peek leaves the started intent queued. The next line consumes it, so each submit yields
        // exactly one intent.
        awaitMain { shadowOf(checkout).peekNextStartedActivityForResult() != null }
        return shadowOf(checkout).nextStartedActivityForResult.intent
    }

    fun openProcessing(intent: Intent): ProcessingActivity =
        Robolectric.buildActivity(ProcessingActivity::class.java, intent).setup().get()

    // The processing screen once it shows an outcome (its Done button) or an error dialog.
    fun awaitOutcome(processing: ProcessingActivity) {
        val done = processing.findViewById<Button>(R.id.processingDone)
        // Either outcome ends the wait. A failure shows a dialog and no Done button, so waiting on
        // Done alone would never end for failures.
        awaitMain { done.isShown || ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * The cast fails if no dialog was shown or the latest one is not an AlertDialog.
     */
    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! fails when the dialog has no message view.
     */
    fun dialogMessage(): String = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
}
