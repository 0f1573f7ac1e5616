/*
 * One cart line: variant id, title, quantity, price, optional image url.
 */
package co.belvirex.app.models.cart

import java.math.BigDecimal

data class CartItem(
    val variantId: String,
    val title: String,
    val quantity: Int,
    val price: BigDecimal,
    val imageUrl: String? = null
)
