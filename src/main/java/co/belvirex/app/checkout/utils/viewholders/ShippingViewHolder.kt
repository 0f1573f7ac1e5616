/*
 * Shipping row: shows the address and the chosen rate as two separate tap targets, each reporting
 * to ShippingListener so the caller can change that value.
 */
package co.belvirex.app.checkout.utils.viewholders

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.utils.listeners.ShippingListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.utils.extensions.asOption
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

class ShippingViewHolder(
    parent: ViewGroup,
    listener: ShippingListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_shipping)) {

    private val shippingAddress: TextView = itemView.findViewById(R.id.shippingAddress)
    private val shippingMethod: TextView = itemView.findViewById(R.id.shippingMethod)

    /**
     * Attached once in init. bind only changes text, so each recycled holder keeps one handler per
     * view.
     */
    init {
        shippingAddress.setSafeOnClickListener { listener.addressClicked() }
        shippingMethod.setSafeOnClickListener { listener.shippingMethodClicked() }
    }

    // Missing values show the prompt to add them.
    fun bind(item: CheckoutItem.Shipping) {
        // Only null brings the prompt, so an empty address string shows as blank text.
        shippingAddress.text = item.address ?: itemView.context.getString(R.string.lbl_add_shipping_address)
        // A chosen rate is formatted by asOption. With no rate, the choose-method prompt shows.
        shippingMethod.text = item.rate?.asOption()
            ?: itemView.context.getString(R.string.lbl_choose_shipping_method)
    }
}
