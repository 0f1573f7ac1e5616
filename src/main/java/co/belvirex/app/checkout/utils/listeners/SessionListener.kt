/*
 * Tap callback from the sign-in button on the session row.
 */
package co.belvirex.app.checkout.utils.listeners

interface SessionListener {
    fun signInClicked()
}
