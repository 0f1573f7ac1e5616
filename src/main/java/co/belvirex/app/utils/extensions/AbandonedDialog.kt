/*
 * Builds a horizontal RecyclerView with one AbandonedItemViewHolder per image url and sets it as
 * the custom view of an AlertDialog.
 */
package co.belvirex.app.utils.extensions

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.utils.pokos.AbandonedDialogData
import co.belvirex.app.utils.viewholders.AbandonedItemViewHolder
import com.bumptech.glide.Glide

/**
 * The prompt for an unfinished cart or checkout: a row of the items' images under the message,
 * and one button that runs onClick.
 */
fun Activity.abandonedDialog(data: AbandonedDialogData, onClick: () -> Unit) {
    // Created once for this dialog and shared by every row holder.
    val glide = Glide.with(this)
    val images = RecyclerView(this).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = object : RecyclerView.Adapter<AbandonedItemViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AbandonedItemViewHolder(glide, parent)
            override fun onBindViewHolder(holder: AbandonedItemViewHolder, position: Int) = holder.bind(data.imageUrls[position])
            override fun getItemCount() = data.imageUrls.size
        }
    }
    // There is no negative button, so closing the dialog with Back does not call onClick.
    AlertDialog.Builder(this)
        .setTitle(data.titleRes)
        .setMessage(data.messageRes)
        .setView(images)
        .setPositiveButton(data.buttonRes) { _, _ -> onClick() }
        .show()
}
