/*
 * A favorites product grid cell, half the row wide, that fills its views from the bound product
 * and forwards card clicks to the listener.
 */
package co.belvirex.app.favorite.utils.viewholders

import android.view.ViewGroup
import co.belvirex.app.favorite.utils.sealeds.FavoriteItem
import co.belvirex.app.utils.adapters.FeaturedProductsGridItemViewHolder
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setWidthAsHalf
import co.belvirex.app.utils.listeners.FavoriteListener
import com.bumptech.glide.RequestManager
import com.shopify.buy3.Storefront

class FavoriteItemViewHolder(
        glideManager: RequestManager,
        parent: ViewGroup,
        listener: FavoriteListener,
) : FeaturedProductsGridItemViewHolder(glideManager, parent) {

    private var item: Storefront.Product? = null
        set(value) {
            field = value

            // Binding null leaves the previous product's views on screen while clearing the stored
            // product. Only a non-null product redraws them.
            value?.let {
                setupProductView(it)
            }
        }

    init {
        itemView.setWidthAsHalf()
        itemView.setSafeOnClickListener {
            // A click while no product is stored, before binding or after a null bind, is ignored.
            item?.let {
                listener.onItemClick(it)
            }
        }
    }

    fun bind(item : FavoriteItem.Item?) {
        this.item = item?.product
    }
}
