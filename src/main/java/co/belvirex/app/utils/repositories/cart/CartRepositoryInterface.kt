/*
 * The cart as observable, persisted data, and its refresh from the shop.
 */
package co.belvirex.app.utils.repositories.cart

import androidx.lifecycle.MutableLiveData
import co.belvirex.app.models.cart.CartItem

interface CartRepositoryInterface {
    val productsLiveData: MutableLiveData<List<CartItem>>
    fun fetchCart()
    fun clearCart()
}
