/*
 * Binds the payment row of the checkout list, which holds a card section and a billing address
 * section. Click handlers are attached once in init and forward to the CreditCardListener. bind
 * only switches visibility and text from a CheckoutItem.CardPayment, so it can run again when the
 * holder is reused. In each branch, every view it toggles is set explicitly to visible or gone, so
 * a recycled row keeps no visibility from the item it showed before.
 */
package co.belvirex.app.checkout.utils.viewholders

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.utils.listeners.CreditCardListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.utils.extensions.gone
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setDefaultRippleTint
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.visible
import kotlinx.android.synthetic.main.item_credit_card.view.*

class CreditCardViewHolder(
    parent: ViewGroup,
    listener: CreditCardListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_credit_card)) {

    // Handlers are attached per holder, not per bind, so rebinding never adds a second handler.
    init {
        with(itemView) {
            paymentLayout
                .setSafeOnClickListener { listener.addCreditCardClicked() }
            billingAddressLayout
                .setSafeOnClickListener { listener.editBillingAddress() }
            addPaymentButton
                .setDefaultRippleTint()
            addAddressButton
                .setDefaultRippleTint()
        }
    }

    fun bind(cardItem: CheckoutItem.CardPayment) {
        itemView.apply {
            // With a card, the placeholder and add button give way to the card details. With no
            // card, the reverse happens and the billing section is hidden as well.
            cardItem.card
                ?.also { card ->
                    paymentPlaceholderLayout.gone()
                    addPaymentButton.gone()
                    paymentInformation.text = context.getString(R.string.lbl_ending_with, card.lastFourDigits)
                    // A card without an image clears the icon, so a recycled row never shows the
                    // previous card's logo.
                    card.cardImage?.also { cardIcon.setImageResource(it) } ?: cardIcon.setImageDrawable(null)
                    paymentContent.visible()
                    editPayment.visible()
                    billingAddressLayout.visible()
                } ?: run {
                    paymentPlaceholderLayout.visible()
                    addPaymentButton.visible()
                    paymentContent.gone()
                    editPayment.gone()
                    billingAddressLayout.gone()
                }

            val billingAddressText = cardItem.billingAddress

            // Three cases are checked in order. First, a selected store with no billing text asks
            // for an address. Next, billingEqualsShipping or blank text shows the same-as-shipping
            // note. Finally, only non-blank text with billingEqualsShipping false shows the
            // address itself. For example, with no store, billingEqualsShipping false and null
            // text, the second case applies.
            if (cardItem.hasSelectedStore && billingAddressText.isNullOrBlank()) {
                sameAsShippingLayout.gone()
                billingAddress.gone()
                billingPlaceholder.visible()
                addAddressButton.visible()
                editBillingAddress.gone()
            } else if (cardItem.billingEqualsShipping || billingAddressText.isNullOrBlank()) {
                sameAsShippingLayout.visible()
                billingAddress.gone()
                billingPlaceholder.gone()
                addAddressButton.gone()
                editBillingAddress.gone()
            } else {
                sameAsShippingLayout.gone()
                billingAddress.visible()
                billingAddress.text = billingAddressText
                billingPlaceholder.gone()
                addAddressButton.gone()
                // Only this branch makes the edit control visible; the other branches hide it.
                editBillingAddress.visible()
            }
        }
    }

}
