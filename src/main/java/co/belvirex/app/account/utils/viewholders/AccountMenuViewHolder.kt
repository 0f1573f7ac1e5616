/*
 * Shows one account menu option in a RecyclerView row and reports taps on it. The click handler is
 * attached once per holder in init, while each bind stores a new option whose setter redraws the
 * icon button, so a tap always reports the option bound most recently.
 */
package co.belvirex.app.account.utils.viewholders

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.belvirex.app.account.R
import co.belvirex.app.account.utils.enums.AccountMenuOption
import co.belvirex.app.account.utils.listeners.AccountMenuListener
import co.belvirex.app.utils.customviews.IconButton
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

class AccountMenuViewHolder(
    parent: ViewGroup,
    private val listener: AccountMenuListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_account_menu)) {

    /**
     * Stays null until the first bind; taps before then do nothing.
     */
    var accountMenuOption: AccountMenuOption? = null
        set(value) {
            field = value
            
            // Setting null keeps the button's previous icon and title.
            value?.let {
                itemView.findViewById<IconButton>(R.id.iconButton).setup(it.iconRes, it.titleRes)
            }
        }

    init {
        itemView.setSafeOnClickListener { _: View ->
            accountMenuOption?.let {
                listener.onAccountMenuOptionClicked(it)
            }
        }
    }

    fun bind(accountMenuOption: AccountMenuOption) {
        this.accountMenuOption = accountMenuOption
    }
}
