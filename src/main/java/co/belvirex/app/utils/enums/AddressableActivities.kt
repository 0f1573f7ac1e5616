package co.belvirex.app.utils.enums

import android.content.Intent

/**
 * Screens opened by class name, so a module can open another without depending on it.
 */
enum class AddressableActivities(private val className: String) {
    CHECKOUT_ACTIVITY("co.belvirex.app.checkout.modules.checkout.CheckoutActivity"),
    CART_ACTIVITY("co.belvirex.app.cart.modules.cart.CartActivity"),
    WEB_CHECKOUT_ACTIVITY("co.belvirex.app.checkout.modules.webcheckout.WebCheckoutActivity"),
    USER_AUTHENTICATION_ACTIVITY("co.belvirex.app.account.modules.userauthentication.UserAuthenticationActivity"),
    STORE_LOCATOR_ACTIVITY("co.belvirex.app.checkout.modules.storelocator.StoreLocatorActivity");

    /**
     * An explicit intent. packageName is the application id and className the full class name, so
     * the two need not share a prefix. A class the app lacks makes startActivity throw
     * ActivityNotFoundException.
     */
    fun getIntentFor(packageName: String): Intent = Intent().setClassName(packageName, className)
}
