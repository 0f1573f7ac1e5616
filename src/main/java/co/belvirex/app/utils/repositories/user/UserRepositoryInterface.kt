/*
 * Account operations: session check, sign-in, sign-up and password reset, each reporting through
 * callbacks.
 */
package co.belvirex.app.utils.repositories.user

interface UserRepositoryInterface {
    fun isUserLoggedIn(): Boolean
    fun authenticateUser(email: String, password: String, success: () -> Unit, failure: (Exception) -> Unit)
    fun createCustomer(firstName: String, lastName: String, email: String, password: String,
                       success: () -> Unit, failure: (Exception) -> Unit)
    fun resetUserPassword(email: String, success: () -> Unit, failure: (String) -> Unit)
}
