/*
 * Prefills the field with the current checkout's note and, on save, sends the full text through
 * CheckoutRepository.updateNote behind a loading dialog. If the save fails, an error dialog
 * appears and the screen stays open for another try.
 */
package co.belvirex.app.checkout.modules.notes

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import co.belvirex.app.checkout.R
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.extensions.showErrorDialog
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository

// The order note, saved on the shop's checkout; the screen ends with RESULT_OK once it is.
class NotesActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)
        setupToolbar(findViewById(R.id.toolbar))

        val note = findViewById<EditText>(R.id.noteInput)
        // With no checkout or no note, the field starts empty.
        note.setText(CheckoutRepository.getCheckout()?.note)

        findViewById<Button>(R.id.saveNote).setSafeOnClickListener {
            showLoadingDialog()
            // The text is sent exactly as typed, untrimmed; an empty field is sent as "" and not
            // as null, unlike the fields in AddressActivity.
            CheckoutRepository.updateNote(note.text.toString(),
                success = {
                    dismissLoadingDialog()
                    setResult(Activity.RESULT_OK)
                    finish()
                },
                failure = {
                    dismissLoadingDialog()
                    showErrorDialog(R.string.generic_failure)
                }
            )
        }
    }
}
