package co.belvirex.app.utils.repositories.cart

import androidx.lifecycle.MutableLiveData
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.extensions.toCartItem
import co.belvirex.app.utils.helpers.CHECKOUT_FIELDS
import co.belvirex.app.utils.helpers.Customer
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.Storefront

/**
 * ${'$'} puts a literal $ in the raw string, which has no escape for it. The fragment is appended
 * so that ...CheckoutFields resolves.
 */
private const val CUSTOMER_CART = """
query customer(${'$'}customerAccessToken: String!) {
  customer(customerAccessToken: ${'$'}customerAccessToken) {
    id
    lastIncompleteCheckout { ...CheckoutFields }
  }
}""" + CHECKOUT_FIELDS

object CartRepository : CartRepositoryInterface {

    // Starts from the cart saved on the device; every value set is saved again.
    override val productsLiveData: MutableLiveData<List<CartItem>> by lazy {
        // Lazy, so the saved cart is first read on first access, after PreferencesHelper.init.
        object : MutableLiveData<List<CartItem>>(PreferencesHelper.cartItems) {
            /**
             * postValue also ends here on the main thread, so every way of setting the cart saves
             * it. The constructor's value is not saved again.
             */
            override fun setValue(value: List<CartItem>?) {
                super.setValue(value)
                PreferencesHelper.cartItems = value.orEmpty()
            }
        }
    }

    /**
     * After sign-in the customer's cart on the shop, the items of their last unfinished checkout,
     * replaces the one on the device. Without one, or when the shop can't be reached, the device's
     * cart stays.
     */
    override fun fetchCart() {
        // When signed out, nothing is fetched.
        val token = PreferencesHelper.customerAccessToken ?: return
        // A last checkout with no lines empties the device cart.
        Storefront.send("customer", CUSTOMER_CART, mapOf("customerAccessToken" to token), Customer::class.java,
            success = { customer ->
                customer?.lastIncompleteCheckout?.let { checkout ->
                    productsLiveData.value = checkout.lineItems.map { it.toCartItem() }
                }
            }, failure = {})
    }

    override fun clearCart() {
        productsLiveData.value = emptyList()
    }
}
