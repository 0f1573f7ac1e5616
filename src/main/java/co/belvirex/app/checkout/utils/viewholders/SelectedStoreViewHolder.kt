/*
 * Shows the picked pickup store as its name over its address, or the choose-store prompt while
 * none is picked. A tap on the row asks the listener to pick a store.
 */
package co.belvirex.app.checkout.utils.viewholders

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.utils.listeners.SelectedStoreListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

class SelectedStoreViewHolder(
    parent: ViewGroup,
    listener: SelectedStoreListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_selected_store)) {

    private val selectedStore: TextView = itemView.findViewById(R.id.selectedStore)

    /**
     * The listener is attached once at creation, so rebinding a recycled holder to another item
     * never adds a second click handler.
     */
    init {
        selectedStore.setSafeOnClickListener { listener.selectedStoreClicked() }
    }

    fun bind(item: CheckoutItem.SelectedStore) {
        selectedStore.text = item.store?.let { "${it.name}\n${it.address}" }
            ?: itemView.context.getString(R.string.lbl_choose_store)
    }
}
