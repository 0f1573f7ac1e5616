package co.belvirex.app.utils.repositories.cart

import androidx.lifecycle.MutableLiveData
import co.belvirex.app.models.cart.CartItem

object CartRepository : CartRepositoryInterface {
    override val productsLiveData: MutableLiveData<List<CartItem>> get() = TODO()
    override fun fetchCart(): Unit = TODO()
    override fun clearCart(): Unit = TODO()
}
