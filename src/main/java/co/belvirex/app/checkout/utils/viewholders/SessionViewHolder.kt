package co.belvirex.app.checkout.utils.viewholders

import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.utils.listeners.SessionListener
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

// The row has nothing to bind: it exists only while the customer is signed out.
class SessionViewHolder(
    parent: ViewGroup,
    listener: SessionListener
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_session)) {

    init {
        // The button is wired only here, because onBindViewHolder does nothing for this row.
        itemView.findViewById<Button>(R.id.signInButton).setSafeOnClickListener { listener.signInClicked() }
    }
}
