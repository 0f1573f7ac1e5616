/*
 * Returns the string id of the first failing rule for the account forms; only the email is checked
 * in every call.
 */
package co.belvirex.app.account.utils

import android.util.Patterns
import co.belvirex.app.account.R

object ValidationHelper : ValidationHelperInterface {

    // Checked in order: email, password, first name, last name.
    override fun validateUserFields(email: String, password: String?, firstName: String?, lastName: String?): Int? =
        when {
            email.isBlank() -> R.string.validation_empty_email
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.validation_invalid_email
            // The password fails only when empty, so one made of spaces passes; the names use
            // isBlank and reject spaces.
            password?.isEmpty() == true -> R.string.validation_empty_password
            firstName?.isBlank() == true -> R.string.validation_empty_first_name
            lastName?.isBlank() == true -> R.string.validation_empty_last_name
            else -> null
        }
}
