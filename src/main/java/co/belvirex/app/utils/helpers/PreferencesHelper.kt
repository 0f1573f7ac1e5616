/*
 * Keeps the customer's token, the cart and the current checkout's id and payment type in one
 * private SharedPreferences file. Each property reads and writes the file directly, with no cache,
 * so every caller sees the latest stored value. init must run before any of them.
 */
package co.belvirex.app.utils.helpers

import android.content.Context
import android.content.SharedPreferences
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.enums.PaymentType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * What outlives the process: the customer's session, the cart and the checkout in progress.
 */
object PreferencesHelper {

    /**
     * Reading or writing any property before init throws, because this lateinit is still unset.
     */
    private lateinit var preferences: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        preferences = context.getSharedPreferences("belvirex", Context.MODE_PRIVATE)
    }

    /**
     * Every setter uses apply: the new value is readable at once, and the disk write happens
     * later.
     */
    var customerAccessToken: String?
        get() = preferences.getString("customerAccessToken", null)
        set(value) = preferences.edit().putString("customerAccessToken", value).apply()

    /**
     * The TypeToken keeps the List<CartItem> element type for Gson; a missing key reads as an
     * empty list.
     */
    var cartItems: List<CartItem>
        get() = preferences.getString("cartItems", null)
            ?.let { gson.fromJson<List<CartItem>>(it, object : TypeToken<List<CartItem>>() {}.type) }
            .orEmpty()
        set(value) = preferences.edit().putString("cartItems", gson.toJson(value)).apply()

    var checkoutId: String?
        get() = preferences.getString("checkoutId", null)
        set(value) = preferences.edit().putString("checkoutId", value).apply()

    /**
     * Stored by enum name; PaymentType.valueOf throws on a stored name that no constant has.
     */
    var checkoutPaymentType: PaymentType?
        get() = preferences.getString("checkoutPaymentType", null)?.let { PaymentType.valueOf(it) }
        set(value) = preferences.edit().putString("checkoutPaymentType", value?.name).apply()

    // Only the session goes; the cart stays on the device.
    fun logout() {
        // With the token null, isUserLoggedIn turns false and CartRepository.fetchCart returns
        // without a request.
        customerAccessToken = null
    }
}
