/*
 * Shows Storefront orders in a RecyclerView, giving each row an OrderViewHolder and sending a tap
 * on a row to the click listener with that row's order.
 */
package co.belvirex.app.order.utils.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.order.utils.llisteners.OnOrderClickListener
import co.belvirex.app.order.utils.viewHolders.OrderViewHolder
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import com.shopify.buy3.Storefront

class OrderAdapter(private val ordersClickListener: OnOrderClickListener) :
    RecyclerView.Adapter<OrderViewHolder>() {
    /**
     * Assigning a new list redraws every row through notifyDataSetChanged, so there are no
     * per-item updates.
     */
    var orders = listOf<Storefront.Order>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OrderViewHolder(parent)

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        // getOrNull leaves the holder unbound when the position is past the end of the list.
        orders.getOrNull(position)?.let { order ->
            holder.order = order

            // This is set again on every bind, so a recycled row reports the order it shows now.
            holder.itemView.setSafeOnClickListener {
                ordersClickListener.onOrderClick(order)
            }
        }
    }
}
