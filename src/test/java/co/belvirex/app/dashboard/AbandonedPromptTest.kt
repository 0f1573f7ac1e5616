/*
 * Checks the prompt the launcher shows over its dashboard at start, under Robolectric, for each
 * state the shop rule can set up beforehand: an unfinished checkout, a filled cart with no
 * checkout, or neither. Each test seeds that state before launch(), because the prompt is decided
 * as the activity starts. prompt() then waits for the latest dialog to be showing. The tests read
 * its title and message, click its positive button and inspect the next activity the launcher
 * started, including the payment type passed along as an extra.
 */
package co.belvirex.app.dashboard

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.belvirex.app.R
import co.belvirex.app.ShopRule
import co.belvirex.app.ShopRule.Companion.BELT
import co.belvirex.app.ShopRule.Companion.JACKET
import co.belvirex.app.ShopRule.Companion.SHIRT
import co.belvirex.app.awaitCall
import co.belvirex.app.awaitMain
import co.belvirex.app.main.MainActivity
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AbandonedPromptTest {

    @get:Rule
    val shop = ShopRule()

    // The launcher as the app starts, with its dashboard shown.
    private fun launch(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main-looper work due within the next 100 ms, so anything start posts in that
        // window has run before a test looks for a dialog; the third test checks for no dialog
        // right after this, with no further wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return main
    }

    private fun prompt(): AlertDialog {
        // The prompt can show up after launch returns, so this waits until the latest dialog is
        // showing; the cast then fails the test if that dialog is not an AlertDialog.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Joining title and message with " / " lets one assertEquals check both, e.g. "Still
     * interested? / These items are waiting in your cart."; the !! make the test fail if either
     * view is absent.
     */
    private fun AlertDialog.titleAndMessage() =
        listOf(findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text, findViewById<TextView>(android.R.id.message)!!.text)
            .joinToString(" / ")

    /**
     * Counts the views with the productImage id under this view, depth first; a match counts as 1
     * and its children are not searched, so a match nested in another is not counted twice.
     */
    private fun View.imagesShown(): Int = when {
        id == R.id.productImage -> 1
        this is ViewGroup -> (0 until childCount).sumOf { getChildAt(it).imagesShown() }
        else -> 0
    }

    // Job 7
    @Test
    fun anUnfinishedCheckoutIsOfferedAndResumedWithItsPaymentType() {
        shop.fillCart(SHIRT, JACKET)
        // The checkout is made before launch so it already exists when the launcher picks which
        // prompt to show; WEB is the payment type the resumed activity must be handed back.
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.createCheckout(listOf(SHIRT, JACKET), PaymentType.WEB, ok, fail) }
        val main = launch()

        val dialog = prompt()
        assertEquals("Finish your order? / You have a checkout in progress.", dialog.titleAndMessage())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click does not start the activity at once here, so the test waits until a start is
        // recorded before taking it with nextStartedActivity.
        awaitMain { shadowOf(main).peekNextStartedActivity() != null }

        val resumed = shadowOf(main).nextStartedActivity
        assertEquals("co.belvirex.app.checkout.modules.checkout.CheckoutActivity", resumed.component?.className)
        assertEquals(PaymentType.WEB, resumed.getSerializableExtra("paymentType"))
    }

    // The branches the prompt rests on: without a checkout the cart is offered, with its items'
    // images (one without an image still has its place); with neither nothing is.

    @Test
    fun withoutACheckoutANonEmptyCartIsOfferedWithItsImagesAndOpensTheCart() {
        shop.fillCart(SHIRT, BELT)
        val main = launch()

        val dialog = prompt()
        assertEquals("Still interested? / These items are waiting in your cart.", dialog.titleAndMessage())
        assertEquals(2, dialog.window!!.decorView.imagesShown())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { shadowOf(main).peekNextStartedActivity() != null }

        assertEquals("co.belvirex.app.cart.modules.cart.CartActivity", shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun withNeitherACheckoutNorACartNothingIsOffered() {
        // Nothing was seeded, so after launch's 100 ms of looper time no dialog of any kind has
        // been created.
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
