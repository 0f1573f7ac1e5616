/*
 * Fills the cart through ShopRule, opens the cart screen from the intent the app uses, and reads
 * each item row's title, quantity and price text and the total line. It then clicks both checkout
 * buttons and checks that each starts CheckoutActivity with its own paymentType extra.
 */
package co.belvirex.app.cart

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.R
import co.belvirex.app.ShopRule
import co.belvirex.app.ShopRule.Companion.BELT
import co.belvirex.app.ShopRule.Companion.SHIRT
import co.belvirex.app.cart.modules.cart.CartActivity
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartActivityTest {

    @get:Rule
    val shop = ShopRule()

    // Job 6
    @Test
    fun theCartListsItsItemsAndTotalAndOpensTheCheckoutByCardOrOnTheWeb() {
        shop.fillCart(SHIRT.copy(quantity = 2), BELT)
        val intent = AddressableActivities.CART_ACTIVITY.getIntentFor("co.belvirex.app")
        val cart = Robolectric.buildActivity(CartActivity::class.java, intent).setup().get()

        val rows = cart.findViewById<LinearLayout>(R.id.cartItems)
        // Each row's three texts are joined with spaces, so there is one string per row, compared
        // in cart order.
        val shown = (0 until rows.childCount).map { i ->
            listOf(R.id.cartItemTitle, R.id.cartItemQuantity, R.id.cartItemPrice)
                .joinToString(" ") { rows.getChildAt(i).findViewById<TextView>(it).text }
        }
        assertEquals(listOf("Linen shirt × 2 49.00", "Leather belt × 1 35.00"), shown)
        // Row prices are per unit: two shirts at 49.00 plus one belt at 35.00 give 98.00 + 35.00 =
        // 133.00.
        assertEquals("Total: 133.00", cart.findViewById<TextView>(R.id.cartTotal).text.toString())

        cart.findViewById<Button>(R.id.cartCheckout).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so the read after the web
        // button sees only that newer start.
        val byCard = shadowOf(cart).nextStartedActivity
        assertEquals("co.belvirex.app.checkout.modules.checkout.CheckoutActivity", byCard.component?.className)
        assertEquals(PaymentType.CREDIT_CARD, byCard.getSerializableExtra("paymentType"))
        cart.findViewById<Button>(R.id.cartWebCheckout).performClick()
        val onTheWeb = shadowOf(cart).nextStartedActivity
        assertEquals("co.belvirex.app.checkout.modules.checkout.CheckoutActivity", onTheWeb.component?.className)
        assertEquals(PaymentType.WEB, onTheWeb.getSerializableExtra("paymentType"))
    }
}
