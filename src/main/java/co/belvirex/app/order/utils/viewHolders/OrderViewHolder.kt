/*
 * Fills an order row with the elapsed time since the order was processed, the first line item's
 * title and the formatted total price.
 */
package co.belvirex.app.order.utils.viewHolders

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.order.R
import co.belvirex.app.utils.extensions.getAsCurrency
import co.belvirex.app.utils.extensions.elapsedTime
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.shopify.lineItemsList
import com.shopify.buy3.Storefront
import kotlinx.android.synthetic.main.item_order.view.*

class OrderViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.item_order)) {
    var order: Storefront.Order? = null
        set(value) {
            field = value
            // Rendering happens on assignment, so a caller only needs to set order.
            setupView()
        }

    private fun setupView() {
        // A null order leaves whatever text the row showed before.
        order?.let {
            itemView.orderDate.text = it.processedAt.elapsedTime(itemView.context)
            // An order with no line items gets an empty description.
            itemView.orderDescription.text = it.lineItemsList.firstOrNull()?.title ?: ""

            itemView.orderTotal.text = it.totalPrice.getAsCurrency()
        }
    }
}
