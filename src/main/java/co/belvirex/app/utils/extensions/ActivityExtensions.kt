/*
 * Activity helpers: making a toolbar the action bar, and showing a one-button error dialog from a
 * string resource.
 */
package co.belvirex.app.utils.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import co.belvirex.app.R

// The toolbar becomes the action bar, with Up going back.
fun AppCompatActivity.setupToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    // The navigation icon calls onBackPressed, so Up behaves exactly like Back.
    toolbar.setNavigationOnClickListener { onBackPressed() }
}

fun Activity.showErrorDialog(messageRes: Int) {
    AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(messageRes)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
