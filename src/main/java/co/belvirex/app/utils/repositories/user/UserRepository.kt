/*
 * Signs the customer in, creates accounts and asks the shop to send a password reset, all through
 * Storefront mutations. Only authenticateUser changes stored state: it saves the access token that
 * the other repositories read from PreferencesHelper. Shop user errors become UserExceptions,
 * except in the reset, which hands on the message text.
 */
package co.belvirex.app.utils.repositories.user

import co.belvirex.app.utils.helpers.CustomerPayload
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.Storefront
import co.belvirex.app.utils.helpers.toUserException

/**
 * No checkout fragment is appended, because none of these documents spreads one.
 */
private const val CUSTOMER_ACCESS_TOKEN_CREATE = """
mutation customerAccessTokenCreate(${'$'}input: CustomerAccessTokenCreateInput!) {
  customerAccessTokenCreate(input: ${'$'}input) {
    customerAccessToken { accessToken expiresAt }
    customerUserErrors { code field message }
  }
}"""

private const val CUSTOMER_CREATE = """
mutation customerCreate(${'$'}input: CustomerCreateInput!) {
  customerCreate(input: ${'$'}input) {
    customer { id }
    customerUserErrors { code field message }
  }
}"""

private const val CUSTOMER_RECOVER = """
mutation customerRecover(${'$'}email: String!) {
  customerRecover(email: ${'$'}email) {
    customerUserErrors { code field message }
  }
}"""

object UserRepository : UserRepositoryInterface {

    // Signed in means the shop's customer access token is stored.
    override fun isUserLoggedIn(): Boolean = PreferencesHelper.customerAccessToken != null

    override fun authenticateUser(email: String, password: String, success: () -> Unit, failure: (Exception) -> Unit) {
        val input = mapOf("email" to email, "password" to password)
        // The token sits under the mutation's own result key, since resultKey defaults to the
        // operation name.
        Storefront.send("customerAccessTokenCreate", CUSTOMER_ACCESS_TOKEN_CREATE, mapOf("input" to input),
            CustomerPayload::class.java, success = { payload ->
                val token = payload?.customerAccessToken?.accessToken
                if (token != null) {
                    // Saved before success runs, so isUserLoggedIn is already true in the callback
                    // and CartRepository.fetchCart can use the token.
                    PreferencesHelper.customerAccessToken = token
                    success()
                } else {
                    // The shop's first user error is preferred; with none, a plain exception says
                    // that no token came back.
                    failure(payload?.customerUserErrors.toUserException() ?: Exception("No access token"))
                }
            }, failure = failure)
    }

    override fun createCustomer(firstName: String, lastName: String, email: String, password: String,
                                success: () -> Unit, failure: (Exception) -> Unit) {
        val input = mapOf("firstName" to firstName, "lastName" to lastName, "email" to email, "password" to password)
        // A created account is not signed in: no token is stored, so a caller wanting a session
        // must call authenticateUser next.
        Storefront.send("customerCreate", CUSTOMER_CREATE, mapOf("input" to input), CustomerPayload::class.java,
            success = { payload ->
                if (payload?.customer != null) success()
                else failure(payload?.customerUserErrors.toUserException() ?: Exception("No customer"))
            }, failure = failure)
    }

    // The failure hands on the shop's message, which the account screen shows as is.
    override fun resetUserPassword(email: String, success: () -> Unit, failure: (String) -> Unit) {
        // A transport failure with no message reaches the caller as an empty string.
        Storefront.send("customerRecover", CUSTOMER_RECOVER, mapOf("email" to email), CustomerPayload::class.java,
            success = { payload ->
                val error = payload?.customerUserErrors?.firstOrNull()
                if (error == null) success() else failure(error.message)
            }, failure = { failure(it.message.orEmpty()) })
    }
}
