/*
 * Checks the user repository's sign-in, account creation and password reset against the shop
 * rule's server, through their success and failure callbacks. The two fields record which callback
 * ran, and await() waits for either one. A test that makes two calls resets succeeded in between,
 * or the second wait would end at once. Failures arrive as a UserException carrying the server's
 * own message text.
 */
package co.belvirex.app.utils.repositories

import co.belvirex.app.ShopRule
import co.belvirex.app.awaitMain
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.user.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {

    @get:Rule
    val shop = ShopRule()

    private var failure: Exception? = null
    private var succeeded = false

    /**
     * Ends on either outcome, so a failing call ends the wait and fails on the assertion after it.
     */
    private fun await() = awaitMain { succeeded || failure != null }

    @Test
    fun signInStoresTheTokenTheShopMade() {
        UserRepository.authenticateUser(ShopRule.ANA_EMAIL, ShopRule.ANA_PASSWORD, { succeeded = true }, { failure = it })
        await()

        assertTrue(succeeded)
        assertTrue(UserRepository.isUserLoggedIn())
        // The stored token is looked up on the server to show that it belongs to the signed-in
        // email, not just that some token is stored.
        assertEquals(ShopRule.ANA_EMAIL, shop.server.customerEmailForToken(PreferencesHelper.customerAccessToken))
    }

    @Test
    fun wrongPasswordFailsWithTheShopsMessageAndStoresNoToken() {
        UserRepository.authenticateUser(ShopRule.ANA_EMAIL, "wrong", { succeeded = true }, { failure = it })
        await()

        assertTrue(failure is UserException)
        assertEquals("Unidentified customer", failure?.message)
        assertFalse(UserRepository.isUserLoggedIn())
    }

    @Test
    fun createdCustomerCanSignInAndATakenEmailIsAUserError() {
        UserRepository.createCustomer("Cleo", "Diaz", "cleo@example.com", "pass1234", { succeeded = true }, { failure = it })
        await()
        assertTrue(succeeded)
        shop.signIn("cleo@example.com", "pass1234")

        // Reset so the next wait lasts until the second call finishes instead of ending on the
        // first success; failure is still null here.
        succeeded = false
        UserRepository.createCustomer("Ana", "Again", ShopRule.ANA_EMAIL, "pass1234", { succeeded = true }, { failure = it })
        await()
        assertTrue(failure is UserException)
        assertEquals("Email has already been taken", failure?.message)
    }

    @Test
    fun passwordResetHandsOnTheShopsMessage() {
        var message: String? = null
        // For a reset, the failure callback gets the message string, not an exception.
        UserRepository.resetUserPassword("nobody@example.com", { succeeded = true }, { message = it })
        awaitMain { message != null }
        assertEquals("Could not find customer", message)

        UserRepository.resetUserPassword(ShopRule.BEN_EMAIL, { succeeded = true }, { message = it })
        // Success shows as one recovery email recorded by the server, for this address alone; the
        // unknown address earlier added none.
        awaitMain { succeeded }
        assertEquals(listOf(ShopRule.BEN_EMAIL), shop.server.recoveryEmails())
    }
}
