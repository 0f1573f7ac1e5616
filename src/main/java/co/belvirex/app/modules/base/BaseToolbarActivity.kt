/*
 * Base activity that owns at most one blocking progress dialog, opened by showLoadingDialog and
 * closed by dismissLoadingDialog.
 */
package co.belvirex.app.modules.base

import android.app.Dialog
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

open class BaseToolbarActivity : AppCompatActivity() {

    private var loadingDialog: Dialog? = null

    // One dialog at a time; it cannot be dismissed by the user.
    fun showLoadingDialog() {
        if (loadingDialog?.isShowing == true) return
        loadingDialog = AlertDialog.Builder(this)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        // Cleared so the next show builds a new dialog. Calling this with no dialog open does
        // nothing.
        loadingDialog = null
    }
}
