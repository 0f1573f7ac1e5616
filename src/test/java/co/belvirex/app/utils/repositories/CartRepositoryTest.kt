/*
 * Checks that fetching the cart after sign-in replaces the local cart with the items of the
 * customer's unfinished checkout, both in the repository's live data and in the stored
 * preferences.
 */
package co.belvirex.app.utils.repositories

import co.belvirex.app.ShopRule
import co.belvirex.app.awaitMain
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.repositories.cart.CartRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartRepositoryTest {

    @get:Rule
    val shop = ShopRule()

    @Test
    fun afterSignInTheCustomersUnfinishedCheckoutBecomesTheSavedCart() {
        shop.fillCart(ShopRule.BELT)
        shop.signIn(ShopRule.ANA_EMAIL, ShopRule.ANA_PASSWORD)

        CartRepository.fetchCart()
        // fetchCart finishes later; the wait ends once the first line is the shirt, which the belt
        // put in before sign-in is not.
        awaitMain { CartRepository.productsLiveData.value?.firstOrNull()?.variantId == ShopRule.SHIRT.variantId }

        val expected = listOf(ShopRule.SHIRT.copy(quantity = 2), ShopRule.JACKET)
        assertEquals(expected, CartRepository.productsLiveData.value)
        assertEquals(expected, PreferencesHelper.cartItems)
    }
}
