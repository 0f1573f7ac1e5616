/*
 * Three constants, one each for sign up, sign in and change password.
 */
package co.belvirex.app.account.utils.enums

enum class AuthenticationErrorsType {
    SIGN_UP,
    SIGN_IN,
    CHANGE_PASSWORD
}
