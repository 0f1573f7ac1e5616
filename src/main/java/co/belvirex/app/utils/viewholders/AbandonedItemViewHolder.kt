/*
 * Shows one product image per RecyclerView row by inflating item_abandoned and loading a URL into
 * its productImage view through the given Glide RequestManager.
 */
package co.belvirex.app.utils.viewholders

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.R
import co.belvirex.app.utils.extensions.setUrlWithOwner
import co.belvirex.app.utils.extensions.inflate
import com.bumptech.glide.RequestManager

class AbandonedItemViewHolder(private val glideManager: RequestManager, parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.item_abandoned)) {

    /**
     * The image view is looked up again on each bind, and a null url is passed on unchanged.
     */
    fun bind(url: String?) {
        itemView.findViewById<ImageView>(R.id.productImage)
            .setUrlWithOwner(glideManager, url)
    }

}
