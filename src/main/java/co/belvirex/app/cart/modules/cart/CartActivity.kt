/*
 * Shows the cart from CartRepository's live product list: every change rebuilds the item rows and
 * the total from scratch. Each of the two buttons opens the checkout screen with a payment type,
 * CREDIT_CARD for one and WEB for the other. Prices stay as BigDecimal until they are displayed.
 */
package co.belvirex.app.cart.modules.cart

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.belvirex.app.R
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.repositories.cart.CartRepository
import java.math.BigDecimal
import java.math.RoundingMode

class CartActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.cart)

        // The cart is observed, so it shows empty again once a checkout started here completes.
        setupObserver(CartRepository.productsLiveData to ::cartObserver)

        findViewById<Button>(R.id.cartCheckout).setSafeOnClickListener { showCheckout(PaymentType.CREDIT_CARD) }
        findViewById<Button>(R.id.cartWebCheckout).setSafeOnClickListener { showCheckout(PaymentType.WEB) }
    }

    private fun cartObserver(items: List<CartItem>) {
        val list = findViewById<LinearLayout>(R.id.cartItems)
        // The views are cleared before re-adding; without this, each cart update would append a
        // second copy of every row.
        list.removeAllViews()
        items.forEach { item ->
            list.addView(list.inflate(R.layout.item_cart).apply { bind(item) })
        }
        // The total keeps full precision and is rounded only when shown, e.g. 9.99 × 2 plus 5.00 ×
        // 1 gives 19.98 + 5.00 = 24.98; an empty cart totals 0, shown as "0.00".
        val total = items.fold(BigDecimal.ZERO) { sum, item -> sum + item.price * item.quantity.toBigDecimal() }
        findViewById<TextView>(R.id.cartTotal).text = getString(R.string.cart_total, total.asPrice())
    }

    private fun View.bind(item: CartItem) {
        findViewById<TextView>(R.id.cartItemTitle).text = item.title
        findViewById<TextView>(R.id.cartItemQuantity).text = getString(R.string.cart_item_quantity, item.quantity)
        findViewById<TextView>(R.id.cartItemPrice).text = item.price.asPrice()
    }

    /**
     * Rounds to two places with HALF_UP, e.g. 2.345 becomes "2.35"; toPlainString never produces
     * exponent notation.
     */
    private fun BigDecimal.asPrice() = setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun showCheckout(paymentType: PaymentType) {
        // The payment type goes under the "paymentType" key; this screen starts checkout without
        // waiting for a result.
        val intent = AddressableActivities.CHECKOUT_ACTIVITY.getIntentFor(packageName)
        intent.putExtra("paymentType", paymentType)
        startActivity(intent)
    }
}
