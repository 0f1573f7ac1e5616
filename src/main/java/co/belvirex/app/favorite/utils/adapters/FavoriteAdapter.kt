/*
 * Shows the favorite entries in a RecyclerView, choosing a header holder or a product grid holder
 * from each entry's viewType. Assigning a new list redraws every row. Binding the last row, when
 * it is a product row, signals the bottom listener.
 */
package co.belvirex.app.favorite.utils.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.favorite.utils.sealeds.FavoriteItem
import co.belvirex.app.favorite.utils.viewholders.FavoriteHeader
import co.belvirex.app.favorite.utils.viewholders.FavoriteItemViewHolder
import co.belvirex.app.utils.listeners.FavoriteListener
import co.belvirex.app.utils.listeners.ScrollBottomListener
import com.bumptech.glide.RequestManager

class FavoriteAdapter(
        private val glideManager: RequestManager,
        private val listener: FavoriteListener,
        private val scrollBottomListener: ScrollBottomListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<FavoriteItem> = listOf()
        set(value)  {
            field = value
            // Every assignment redraws all rows, even when the new list matches the old one.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            FavoriteItem.SHARE -> FavoriteHeader(parent, listener)
            else -> FavoriteItemViewHolder(glideManager, parent, listener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position falls back to SHARE, so it yields a header holder instead of
        // throwing.
        return items.getOrNull(position)?.viewType ?: FavoriteItem.SHARE
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FavoriteItemViewHolder -> {
                holder.bind(items.getOrNull(position) as? FavoriteItem.Item)

                // This fires each time the last row is bound, including rebinds after scrolling
                // back. If the last entry is a Share, it never fires, because only product rows
                // reach here.
                if(position == items.lastIndex) { scrollBottomListener.onBottomReached() }
            }
        }
    }
}
