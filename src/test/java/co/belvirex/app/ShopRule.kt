package co.belvirex.app

import android.os.Looper
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.wishlist.WishListRepository
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import shop.ShopServer
import java.math.BigDecimal
import java.nio.file.Paths

/**
 * For Robolectric tests: starts the shop stand-in in-process on a free loopback port, fresh from
 * stubs/shop/shop.json for each test, and points the app's storefront and card-vault URLs at it.
 * Use as `@get:Rule val shop = ShopRule()`; read the shop's state through `shop.server`.
 *
 * The repositories are objects, which outlive a test under Robolectric while the preferences don't:
 * they are set back to this test's (empty) preferences, as in a new process.
 */
class ShopRule : ExternalResource() {

    lateinit var server: ShopServer
        private set

    override fun before() {
        // Port 0 asks for any free port. The URLs below are read back from the server once it has
        // started.
        server = ShopServer(Paths.get(ShopServer.SEED), 0)
        server.start()
        // Set after start(), once the port is known.
        BelvirexConfiguration.storefrontUrl = server.storefrontUrl()
        BelvirexConfiguration.cardVaultUrl = server.cardVaultUrl()
        // Reloaded from this test's empty preferences, so a cart left by an earlier test does not
        // carry over.
        CartRepository.productsLiveData.value = PreferencesHelper.cartItems
        // These live only in the object, with nothing in preferences to reload them from, so they
        // are cleared by hand.
        CheckoutRepository.creditCard = null
        CheckoutRepository.billingAddress = null
        CheckoutRepository.selectedStore = null
        WishListRepository.clearData()
    }

    override fun after() {
        server.stop()
    }

    // Signs the customer in through UserRepository, which stores their access token.
    fun signIn(email: String = ANA_EMAIL, password: String = ANA_PASSWORD) {
        // Set by the callbacks, which run on this thread while awaitMain idles the looper.
        var outcome: Exception? = null
        var done = false
        UserRepository.authenticateUser(email, password, success = { done = true }, failure = { outcome = it; done = true })
        awaitMain { done }
        // Rethrown as an AssertionError, so the test fails with the shop's reason as its cause.
        outcome?.let { throw AssertionError("Sign-in of $email failed", it) }
    }

    // Puts the items in the cart (persisted, as the app keeps it).
    fun fillCart(vararg items: CartItem) {
        CartRepository.productsLiveData.value = items.toList()
    }

    /** What stubs/shop/shop.json holds. */
    companion object {
        // Has a last incomplete checkout: 2 x SHIRT, 1 x JACKET.
        const val ANA_EMAIL = "ana@example.com"
        const val ANA_PASSWORD = "secret123"
        // No incomplete checkout.
        const val BEN_EMAIL = "ben@example.com"
        const val BEN_PASSWORD = "hunter22"

        // Stock 10.
        @JvmField val SHIRT = CartItem("gid://shop/ProductVariant/101", "Linen shirt", 1, BigDecimal("49.00"),
            "http://127.0.0.1:8790/images/linen-shirt.png")
        // Stock 5.
        @JvmField val JACKET = CartItem("gid://shop/ProductVariant/201", "Denim jacket", 1, BigDecimal("120.00"),
            "http://127.0.0.1:8790/images/denim-jacket.png")
        // Stock 1: two of them are more than the shop has.
        @JvmField val SCARF = CartItem("gid://shop/ProductVariant/301", "Wool scarf", 1, BigDecimal("25.50"),
            "http://127.0.0.1:8790/images/wool-scarf.png")
        // Stock 12, no image.
        @JvmField val BELT = CartItem("gid://shop/ProductVariant/401", "Leather belt", 1, BigDecimal("35.00"))
        // Free (0.00), stock 100.
        @JvmField val GIFT_WRAP = CartItem("gid://shop/ProductVariant/501", "Gift wrap sample", 1, BigDecimal("0.00"),
            "http://127.0.0.1:8790/images/gift-wrap.png")
    }
}

/**
 * Runs the paused main looper (where the shop's answers arrive) until the condition holds, failing
 * after the timeout.
 */
fun awaitMain(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // Checked only after each idle, so a condition that holds on the last pass still returns.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs whatever is due on the paused main looper, here on the test thread.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Not reached within $timeoutMs ms")
        // Leaves time for the shop's server thread to answer before the next pass.
        Thread.sleep(10)
    }
}

/**
 * Runs a repository call and waits for its answer: the value handed to success, or the exception handed
 * to failure thrown here. E.g. `awaitCall<Checkout> { ok, fail -> CheckoutRepository.fetchCheckout(ok, fail) }`.
 */
fun <T> awaitCall(timeoutMs: Long = 5000, call: (success: (T) -> Unit, failure: (Exception) -> Unit) -> Unit): T {
    var result: Result<T>? = null
    // Each callback only records its outcome, and the wait ends at the first one recorded.
    call({ result = Result.success(it) }, { result = Result.failure(it) })
    awaitMain(timeoutMs) { result != null }
    // getOrThrow throws the failure's own exception, unwrapped.
    return result!!.getOrThrow()
}
