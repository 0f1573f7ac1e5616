/*
 * Shows a list of FourSixtyItem values in a RecyclerView, picking one of three holder kinds from
 * each item's view type. Header and view-all holders are created but never bound with data; only
 * FourSixtyViewHolder receives its item.
 */
package co.belvirex.app.foursixty.utils.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.belvirex.app.foursixty.utils.listeners.FourSixtyListener
import co.belvirex.app.foursixty.utils.sealeds.FourSixtyItem
import co.belvirex.app.foursixty.utils.sealeds.FourSixtyItemType
import co.belvirex.app.foursixty.utils.viewholders.FourSixtyHeaderViewHolder
import co.belvirex.app.foursixty.utils.viewholders.FourSixtyViewAllViewHolder
import co.belvirex.app.foursixty.utils.viewholders.FourSixtyViewHolder

import com.bumptech.glide.RequestManager

class FourSixtyAdapter(private val glideManager: RequestManager, private val listener: FourSixtyListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var fourSixtyItems = emptyList<FourSixtyItem>()
        set(value) {
            field = value
            // Redraws every row on each assignment, since no diff is computed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {

            FourSixtyItemType.HEADER.viewType -> {
                FourSixtyHeaderViewHolder(parent)
            }

            FourSixtyItemType.VIEW_ALL.viewType -> {
                FourSixtyViewAllViewHolder(parent, listener)
            }

            else -> {
                // Any view type other than header or view-all lands here.
                FourSixtyViewHolder(parent, glideManager, listener)
            }
        }
    }

    override fun getItemCount() = fourSixtyItems.count()

    /**
     * This value is the viewType that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int) = fourSixtyItems[position].type.viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is FourSixtyViewHolder) {
            // Requires every item whose type falls through to FourSixtyViewHolder to be a Model,
            // or the cast throws ClassCastException.
            val item = fourSixtyItems[position] as FourSixtyItem.Model
            holder.bind(item)
        }
    }
}
