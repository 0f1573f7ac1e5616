package co.belvirex.app.account.utils.poko

/**
 * A dialog's title is always a string id; its message is a string id for the app's own messages
 * and the shop's own text for errors the shop reports.
 */
sealed class AuthenticationDialogData {

    /**
     * Every case has a string id as its title, so the dialog can always set one.
     */
    abstract val title: Int

    data class GeneralDialogData(override val title: Int, val messageRes: Int) : AuthenticationDialogData()

    data class ApiErrorDialogData(override val title: Int, val message: String) : AuthenticationDialogData()
}
