/*
 * Tap callback for the note text in the checkout summary row.
 */
package co.belvirex.app.checkout.utils.listeners

interface SummaryListener {
    fun notesClicked()
}
