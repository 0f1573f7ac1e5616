/*
 * Renders the checkout rows in a RecyclerView. Each CheckoutItem subclass maps to a view-type
 * constant, onCreateViewHolder builds the matching holder with its listener, and onBindViewHolder
 * casts the holder back and binds the item. The five listeners are given once to the constructor
 * and handed to each holder when it is created, so taps go straight from the rows to the caller.
 */
package co.belvirex.app.checkout.utils.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.utils.listeners.CreditCardListener
import co.belvirex.app.checkout.utils.listeners.SelectedStoreListener
import co.belvirex.app.checkout.utils.listeners.SessionListener
import co.belvirex.app.checkout.utils.listeners.ShippingListener
import co.belvirex.app.checkout.utils.listeners.SummaryListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.checkout.utils.viewholders.CreditCardViewHolder
import co.belvirex.app.checkout.utils.viewholders.SelectedStoreViewHolder
import co.belvirex.app.checkout.utils.viewholders.SessionViewHolder
import co.belvirex.app.checkout.utils.viewholders.ShippingViewHolder
import co.belvirex.app.checkout.utils.viewholders.SummaryViewHolder

/**
 * One view type per kind of row; the whole list is replaced on each update.
 */
class CheckoutAdapter(
    private val session: SessionListener,
    private val creditCard: CreditCardListener,
    private val summary: SummaryListener,
    private val shipping: ShippingListener,
    private val selectedStore: SelectedStoreListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Empty until setItems is first called, so no rows show before then.
     */
    private var items: List<CheckoutItem> = emptyList()

    fun setItems(items: List<CheckoutItem>) {
        this.items = items
        // There is no diffing, so every visible row is rebound, even rows that did not change.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * The type chosen here must agree with the cast in onBindViewHolder: for example, a Shipping
     * item gets SHIPPING and is bound by a ShippingViewHolder.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is CheckoutItem.Session -> SESSION
        is CheckoutItem.Shipping -> SHIPPING
        is CheckoutItem.SelectedStore -> SELECTED_STORE
        is CheckoutItem.CardPayment -> CARD_PAYMENT
        is CheckoutItem.Summary -> SUMMARY
    }

    /**
     * getItemViewType only returns the five constants. Any other value falls to else and gets a
     * SummaryViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        SESSION -> SessionViewHolder(parent, session)
        SHIPPING -> ShippingViewHolder(parent, shipping)
        SELECTED_STORE -> SelectedStoreViewHolder(parent, selectedStore)
        CARD_PAYMENT -> CreditCardViewHolder(parent, creditCard)
        else -> SummaryViewHolder(parent, summary)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast holds because the holder's type was chosen from this same item. The Session
        // branch has nothing to bind.
        when (val item = items[position]) {
            is CheckoutItem.Session -> Unit
            is CheckoutItem.Shipping -> (holder as ShippingViewHolder).bind(item)
            is CheckoutItem.SelectedStore -> (holder as SelectedStoreViewHolder).bind(item)
            is CheckoutItem.CardPayment -> (holder as CreditCardViewHolder).bind(item)
            is CheckoutItem.Summary -> (holder as SummaryViewHolder).bind(item)
        }
    }

    /**
     * Private view-type ids, whose values only need to differ from each other.
     */
    private companion object {
        const val SESSION = 0
        const val SHIPPING = 1
        const val SELECTED_STORE = 2
        const val CARD_PAYMENT = 3
        const val SUMMARY = 4
    }
}
