/*
 * Converts a checkout line item into a cart item.
 */
package co.belvirex.app.utils.extensions

import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.LineItem
import java.math.BigDecimal

/**
 * Without a variant, the id is empty, the price is zero and there is no image.
 */
fun LineItem.toCartItem() = CartItem(
    variantId = variant?.id.orEmpty(),
    title = title,
    quantity = quantity,
    price = variant?.priceV2?.amountAsDecimal ?: BigDecimal.ZERO,
    imageUrl = variant?.image?.originalSrc
)
