/*
 * Summary row: lists the line items, puts the subtotal, shipping and total into their labelled
 * strings through asPrice, and shows the note, which is the row's only tap target.
 */
package co.belvirex.app.checkout.utils.viewholders

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.utils.listeners.SummaryListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.utils.extensions.asPrice
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

class SummaryViewHolder(
    parent: ViewGroup,
    listener: SummaryListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_summary)) {

    private val lineItems: TextView = itemView.findViewById(R.id.lineItems)
    private val subtotal: TextView = itemView.findViewById(R.id.subtotal)
    private val shipping: TextView = itemView.findViewById(R.id.shipping)
    private val total: TextView = itemView.findViewById(R.id.total)
    private val note: TextView = itemView.findViewById(R.id.note)

    init {
        note.setSafeOnClickListener { listener.notesClicked() }
    }

    // Shipping reads as a dash until a rate is chosen; an empty note shows the prompt to add one.
    fun bind(item: CheckoutItem.Summary) {
        val context = itemView.context
        // One line per item with the quantity first: quantity 2 and title Tee give "2 × Tee". With
        // no items, the text is empty.
        lineItems.text = item.lineItems.joinToString("\n") { "${it.quantity} × ${it.title}" }
        // A null subtotal fills the label with an empty string, not with the dash used for
        // shipping; total behaves the same way.
        subtotal.text = context.getString(R.string.lbl_subtotal, item.subtotal?.asPrice().orEmpty())
        shipping.text = context.getString(R.string.lbl_shipping, item.shipping?.asPrice() ?: "—")
        total.text = context.getString(R.string.lbl_total, item.total?.asPrice().orEmpty())
        // A note of only spaces fails isNotBlank, so it also gets the prompt.
        note.text = item.note?.takeIf { it.isNotBlank() } ?: context.getString(R.string.lbl_add_note)
    }
}
