package co.belvirex.app.utils.pokos

import co.belvirex.app.models.cart.CartItem

/**
 * The shop has less than the checkout asks for of these products.
 */
class OutOfStockError(val products: List<CartItem>) : Exception()
