/*
 * Tap callback from the pickup store row of the checkout list.
 */
package co.belvirex.app.checkout.utils.listeners

interface SelectedStoreListener {
    fun selectedStoreClicked()
}
