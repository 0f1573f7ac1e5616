package co.belvirex.app.account.utils.listeners

/**
 * A single callback, made once the signed-in account screen has replaced the form.
 */
interface AccountListener {

    // The signed-in account screen is in place.
    fun onShowAccount()
}
