/*
 * Two kinds of favorite list entries, each tagged with the integer view type that the adapter
 * switches on.
 */
package co.belvirex.app.favorite.utils.sealeds

import com.shopify.buy3.Storefront

sealed class FavoriteItem(
        val viewType: Int,
) {

    companion object {
        const val SHARE = 0
        const val ITEM = 1
    }

    class Share() : FavoriteItem(SHARE)

    class Item(
            val product: Storefront.Product
    ) : FavoriteItem(ITEM)
}
