/*
 * Runs the checkout repository against the shop rule's server: creating a checkout from the cart,
 * setting its address and shipping line, completing it by card or as free, and fetching rates.
 * checkoutOf() makes these calls in the order each needs (create, address, rates, card, shipping
 * line) and returns the checkout from the last step. It leaves the repository's shared state
 * (checkout id, payment type, card) set for the test's completion call. The tests then read that
 * state, the cart's live data and preferences, and the server's record and stock to see what a
 * success or a failure changed.
 */
package co.belvirex.app.utils.repositories

import co.belvirex.app.ShopRule
import co.belvirex.app.awaitCall
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.pokos.OutOfStockError
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutRepositoryTest {

    @get:Rule
    val shop = ShopRule()

    private val address = Address("Ana", "Morel", "1 Front St", null, "Toronto", "ON", "M5J 2X5", "CA")

    // A checkout of the cart, shipped to Canada at the given rate, paid by card.
    private fun checkoutOf(vararg items: CartItem, rate: String = "canada-post-regular"): Checkout {
        shop.fillCart(*items)
        // CREDIT_CARD selects the card path that completeNativeCheckout later takes.
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.createCheckout(items.toList(), PaymentType.CREDIT_CARD, ok, fail) }
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.updateShippingAddress(address, ok, fail) }
        // Rates are asked for only once the address is set; the last test shows that asking
        // earlier fails.
        val rates = awaitCall<List<ShippingRate>> { ok, fail -> CheckoutRepository.fetchShippingRates(ok, fail) }
        CheckoutRepository.creditCard = CreditCard("4242424242424242", "Ana", "Morel", "12", "2030", "123")
        // first throws NoSuchElementException if the server offers no rate with that handle, e.g.
        // a misspelt rate argument.
        return awaitCall { ok, fail -> CheckoutRepository.updateShippingLine(rates.first { it.handle == rate }, ok, fail) }
    }

    /**
     * Wraps the callback pair so that a failure comes out as a thrown exception, which the tests
     * catch with runCatching.
     */
    private fun completeNative() = awaitCall<Unit> { ok, fail -> CheckoutRepository.completeNativeCheckout({ ok(Unit) }, fail) }

    @Test
    fun cardCheckoutIsPaidOnTheShopAndThenTheCartAndCheckoutAreDropped() {
        shop.signIn()
        val checkout = checkoutOf(ShopRule.SHIRT, ShopRule.JACKET)
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.associateCustomer(ok, fail) }
        assertEquals(checkout.id, PreferencesHelper.checkoutId)
        assertEquals(PaymentType.CREDIT_CARD, CheckoutRepository.paymentType)
        assertEquals("178.99", CheckoutRepository.getCheckout()?.paymentDueV2?.amount)

        var cartSeenByHandler: List<CartItem>? = null
        awaitCall<Unit> { ok, fail ->
            CheckoutRepository.completeNativeCheckout({ cartSeenByHandler = CartRepository.productsLiveData.value; ok(Unit) }, fail)
        }

        assertEquals(listOf(ShopRule.SHIRT, ShopRule.JACKET), cartSeenByHandler)
        assertEquals(emptyList<CartItem>(), CartRepository.productsLiveData.value)
        assertEquals(emptyList<CartItem>(), PreferencesHelper.cartItems)
        assertNull(CheckoutRepository.checkoutId)
        assertNull(CheckoutRepository.getCheckout())
        val onShop = shop.server.checkout(checkout.id)
        assertFalse(onShop["completedAt"].isJsonNull)
        assertEquals(ShopRule.ANA_EMAIL, onShop["email"].asString)
        // Completion takes the ordered quantities from the server's stock; the shirt's stock drops
        // from the 10 it holds while unsold, as the out-of-stock test shows.
        assertEquals(9, shop.server.stock(ShopRule.SHIRT.variantId))
        assertEquals(4, shop.server.stock(ShopRule.JACKET.variantId))
    }

    @Test
    fun shortLinesFailAsOutOfStockWithJustThoseItemsAndNothingIsTaken() {
        // Two scarves are ordered against a stock of one, so only the scarf line is short and only
        // it is reported.
        val checkout = checkoutOf(ShopRule.SHIRT, ShopRule.SCARF.copy(quantity = 2))

        val error = runCatching { completeNative() }.exceptionOrNull()

        assertEquals(listOf(ShopRule.SCARF.copy(quantity = 2)), (error as OutOfStockError).products)
        // Nothing is taken: both stocks stay as they were, and the checkout id and the two-line
        // cart are kept.
        assertEquals(1, shop.server.stock(ShopRule.SCARF.variantId))
        assertEquals(10, shop.server.stock(ShopRule.SHIRT.variantId))
        assertEquals(checkout.id, CheckoutRepository.checkoutId)
        assertEquals(2, CartRepository.productsLiveData.value?.size)
    }

    @Test
    fun otherShopErrorsFailAsUserExceptionsAndAFreeCheckoutCompletesWithoutCard() {
        checkoutOf(ShopRule.BELT)
        val error = runCatching {
            awaitCall<Unit> { ok, fail -> CheckoutRepository.completeFreeCheckout({ ok(Unit) }, fail) }
        }.exceptionOrNull()
        assertTrue(error is UserException)
        // A checkout with a payment due is refused by the free path with the server's own message.
        assertEquals("Checkout is not free: a payment is due", error?.message)

        // Gift wrap with store pickup leaves nothing due, so the free path completes with the card
        // cleared.
        val free = checkoutOf(ShopRule.GIFT_WRAP, rate = "store-pickup")
        CheckoutRepository.creditCard = null
        awaitCall<Unit> { ok, fail -> CheckoutRepository.completeFreeCheckout({ ok(Unit) }, fail) }
        assertFalse(shop.server.checkout(free.id)["completedAt"].isJsonNull)
        assertNull(CheckoutRepository.checkoutId)
    }

    @Test
    fun noShippingRatesBeforeTheCheckoutHasAnAddress() {
        shop.fillCart(ShopRule.SHIRT)
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.createCheckout(listOf(ShopRule.SHIRT), PaymentType.WEB, ok, fail) }

        // Created without an address, the checkout has no rates to offer, so the call fails.
        val error = runCatching { awaitCall<List<ShippingRate>> { ok, fail -> CheckoutRepository.fetchShippingRates(ok, fail) } }
        assertTrue(error.isFailure)
    }
}
