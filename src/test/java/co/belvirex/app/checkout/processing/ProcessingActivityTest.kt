/*
 * Runs orders through the processing screen in Robolectric. CheckoutSteps saves a checkout on the
 * shop and opens the checkout screen, submit returns the intent that screen started, and the
 * processing screen is built from that intent and waited on until it shows an outcome. Each test
 * then checks the message and product list shown, the shop's record and stock, and whether
 * CheckoutRepository and the cart were cleared. Failures must end with RESULT_CANCELED and leave
 * the checkout screen open; web payments go through WebCheckoutActivity, driven by calling its
 * WebViewClient by hand.
 */
package co.belvirex.app.checkout.processing

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import co.belvirex.app.R
import co.belvirex.app.ShopRule
import co.belvirex.app.ShopRule.Companion.GIFT_WRAP
import co.belvirex.app.ShopRule.Companion.JACKET
import co.belvirex.app.ShopRule.Companion.SCARF
import co.belvirex.app.ShopRule.Companion.SHIRT
import co.belvirex.app.awaitMain
import co.belvirex.app.checkout.modules.processing.ProcessingActivity
import co.belvirex.app.checkout.modules.webcheckout.WebCheckoutActivity
import co.belvirex.app.checkout.processing.CheckoutSteps.awaitOutcome
import co.belvirex.app.checkout.processing.CheckoutSteps.checkoutOf
import co.belvirex.app.checkout.processing.CheckoutSteps.dialogMessage
import co.belvirex.app.checkout.processing.CheckoutSteps.latestDialog
import co.belvirex.app.checkout.processing.CheckoutSteps.openCheckout
import co.belvirex.app.checkout.processing.CheckoutSteps.openProcessing
import co.belvirex.app.checkout.processing.CheckoutSteps.submit
import co.belvirex.app.checkout.processing.CheckoutSteps.text
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProcessingActivityTest {

    @get:Rule
    val shop = ShopRule()

    /**
     * A Luhn-valid card that the card-paying tests put into CheckoutRepository before submitting.
     */
    private val card = CreditCard("4242424242424242", "Ana", "Morel", "12", "2030", "123")

    /**
     * The shop's record marks a completed checkout with a non-null completedAt.
     */
    private fun completedOnShop(id: String) = !shop.server.checkout(id)["completedAt"].isJsonNull

    private fun clickDone(processing: ProcessingActivity) {
        processing.findViewById<Button>(R.id.processingDone).performClick()
    }

    // Job 1
    @Test
    fun cardPaymentCompletesOnTheShopShowsTheProductsAndDoneClosesTheCheckout() {
        // Two shirts and one jacket, at the default canada-post-regular rate.
        val placed = checkoutOf(shop, PaymentType.CREDIT_CARD, SHIRT.copy(quantity = 2), JACKET)
        CheckoutRepository.creditCard = card
        // The billing address is set separately from the shipping address that checkoutOf saved.
        CheckoutRepository.billingAddress = Address("Ana", "Morel", "9 Bay St", null, "Toronto", "ON", "M5J 1A1", "CA")
        val checkout = openCheckout(PaymentType.CREDIT_CARD)

        val intent = submit(checkout)
        assertEquals(PaymentType.CREDIT_CARD, intent.getSerializableExtra("paymentType"))
        val processing = openProcessing(intent)
        awaitOutcome(processing)

        assertEquals(processing.getString(R.string.processing_thank_you), text(processing, R.id.processingMessage))
        assertEquals("Linen shirt × 2\nDenim jacket × 1", text(processing, R.id.processingProducts))
        clickDone(processing)
        assertTrue(processing.isFinishing)
        // Done finishes the processing screen with RESULT_OK, and handing that result to the
        // checkout screen ends it too.
        assertEquals(Activity.RESULT_OK, shadowOf(processing).resultCode)
        shadowOf(checkout).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(checkout.isFinishing)

        assertTrue(completedOnShop(placed.id))
        // Stock drops by the quantities ordered: the shirt goes from 10, the count Job 3 leaves
        // untouched, to 10 − 2 = 8.
        assertEquals(8, shop.server.stock(SHIRT.variantId))
        assertEquals(4, shop.server.stock(JACKET.variantId))
        // A completed order empties the cart and forgets the checkout id.
        assertEquals(emptyList<CartItem>(), CartRepository.productsLiveData.value)
        assertNull(CheckoutRepository.checkoutId)
    }

    // Job 2
    @Test
    fun aCheckoutWithNothingDueCompletesFreeWithoutACard() {
        // Gift wrap with store pickup leaves nothing to pay, so no card is set.
        val placed = checkoutOf(shop, PaymentType.CREDIT_CARD, GIFT_WRAP, rate = "store-pickup")
        val checkout = openCheckout(PaymentType.CREDIT_CARD)

        val processing = openProcessing(submit(checkout))
        awaitOutcome(processing)

        assertEquals(processing.getString(R.string.processing_thank_you), text(processing, R.id.processingMessage))
        assertEquals("Gift wrap sample × 1", text(processing, R.id.processingProducts))
        assertTrue(completedOnShop(placed.id))
        assertEquals(99, shop.server.stock(GIFT_WRAP.variantId))
    }

    // Job 3
    @Test
    fun moreThanTheShopHasListsTheShortProductsAndChargesNothing() {
        // Two scarves are ordered while the shop holds one, as the stock check below shows.
        val placed = checkoutOf(shop, PaymentType.CREDIT_CARD, SHIRT, SCARF.copy(quantity = 2))
        CheckoutRepository.creditCard = card
        val checkout = openCheckout(PaymentType.CREDIT_CARD)

        val processing = openProcessing(submit(checkout))
        awaitOutcome(processing)

        assertEquals(processing.getString(R.string.processing_out_of_stock), text(processing, R.id.processingMessage))
        // Only the short product is listed; the shirt, which is in stock, is left out.
        assertEquals("Wool scarf × 2", text(processing, R.id.processingProducts))
        assertFalse(completedOnShop(placed.id))
        // Nothing leaves stock when the order is refused: the scarf stays at 1 and the shirt at
        // 10.
        assertEquals(1, shop.server.stock(SCARF.variantId))
        assertEquals(10, shop.server.stock(SHIRT.variantId))
    }

    // Job 4: a shop user error, then a failure of another kind; the checkout stays open either way.
    @Test
    fun failuresShowTheShopsMessageOrTheGenericOneAndLeaveTheCheckoutOpen() {
        val placed = checkoutOf(shop, PaymentType.CREDIT_CARD, SHIRT)
        CheckoutRepository.creditCard = card
        val checkout = openCheckout(PaymentType.CREDIT_CARD)

        // cardVaultUrl is shared configuration, so it is saved here and restored before the second
        // attempt.
        val vaultUrl = BelvirexConfiguration.cardVaultUrl
        // Nothing answers at this address, so the card step fails with an error that does not come
        // from the shop, and the generic message shows.
        BelvirexConfiguration.cardVaultUrl = "http://127.0.0.1:1/vault/"
        val unreachable = submit(checkout)
        val failed = openProcessing(unreachable)
        awaitOutcome(failed)
        assertEquals(failed.getString(R.string.generic_failure), dialogMessage())
        endsCancelled(failed)
        shadowOf(checkout).receiveResult(unreachable, Activity.RESULT_CANCELED, null)
        // A cancelled result leaves the checkout screen open for another try.
        assertFalse(checkout.isFinishing)

        // Meanwhile the order was paid on the shop's own page: the shop refuses to take it twice.
        BelvirexConfiguration.cardVaultUrl = vaultUrl
        // A plain GET of the thank-you page is what completes the checkout on the shop here.
        URL(placed.webUrl + "/thank_you").readText()
        // A second tap counts once the submit button's one-second guard has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val refused = openProcessing(submit(checkout))
        awaitOutcome(refused)
        // The shop's own message is shown in place of the generic one.
        assertEquals("Checkout is already completed", dialogMessage())
        endsCancelled(refused)

        // After both failures the checkout id and the cart are kept.
        assertEquals(placed.id, CheckoutRepository.checkoutId)
        assertEquals(listOf(SHIRT), CartRepository.productsLiveData.value)
    }

    /**
     * The error dialog's positive button ends the processing screen with RESULT_CANCELED.
     */
    private fun endsCancelled(processing: ProcessingActivity) {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { processing.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(processing).resultCode)
    }

    // Job 5
    @Test
    fun webCheckoutEndsAtTheThankYouPageAndProcessingForgetsTheCheckout() {
        val placed = checkoutOf(shop, PaymentType.WEB, SHIRT, JACKET)
        val checkout = openCheckout(PaymentType.WEB)

        val webIntent = submit(checkout)
        val web = Robolectric.buildActivity(WebCheckoutActivity::class.java, webIntent).setup().get()
        assertEquals("CHECKOUT", web.supportActionBar?.title)
        val webView = web.findViewById<WebView>(R.id.webView)
        // The web screen loads the checkout's webUrl first.
        assertEquals(placed.webUrl, shadowOf(webView).lastLoadedUrl)

        // The page as the WebView would show it, and its "Pay now" link followed.
        val link = Regex("href=\"([^\"]+)\"").find(URL(placed.webUrl).readText())!!.groupValues[1]
        // The link may be relative, so it is resolved against webUrl with URL(base, spec).
        val thankYou = URL(URL(placed.webUrl), link).toString()
        // Fetching the linked page pays for the order on the shop.
        URL(thankYou).readText()
        // Finishing the first page does nothing; only finishing the thank-you URL ends the web
        // screen with RESULT_OK.
        shadowOf(webView).webViewClient.onPageFinished(webView, placed.webUrl)
        assertFalse(web.isFinishing)
        shadowOf(webView).webViewClient.onPageFinished(webView, thankYou)
        assertTrue(web.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)

        shadowOf(checkout).receiveResult(webIntent, Activity.RESULT_OK, null)
        // The checkout screen answers the web result by starting processing with the WEB type.
        val processingIntent = shadowOf(checkout).nextStartedActivityForResult.intent
        assertEquals(PaymentType.WEB, processingIntent.getSerializableExtra("paymentType"))
        val processing = openProcessing(processingIntent)
        awaitOutcome(processing)

        assertEquals(processing.getString(R.string.processing_thank_you), text(processing, R.id.processingMessage))
        assertEquals("Linen shirt × 1\nDenim jacket × 1", text(processing, R.id.processingProducts))
        assertTrue(completedOnShop(placed.id))
        // As with a card payment, success clears the checkout id and the cart.
        assertNull(CheckoutRepository.checkoutId)
        assertEquals(emptyList<CartItem>(), CartRepository.productsLiveData.value)
    }

    // The branches the jobs rest on.

    @Test
    fun aThankYouPageTheShopAnsweredWithAnErrorDoesNotEndTheWebCheckout() {
        // For this order of two scarves, the shop answers the thank-you page with HTTP 409.
        val placed = checkoutOf(shop, PaymentType.WEB, SCARF.copy(quantity = 2))
        val web = Robolectric.buildActivity(WebCheckoutActivity::class.java,
            submit(openCheckout(PaymentType.WEB))).setup().get()
        val webView = web.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        val thankYou = placed.webUrl + "/thank_you"
        val status = (URL(thankYou).openConnection() as HttpURLConnection).responseCode
        assertEquals(409, status)

        // A main-frame GET for the thank-you URL, the kind of request a page load makes.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(thankYou)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The callbacks come in the order a page load produces them: started, then the HTTP error,
        // then finished.
        client.onPageStarted(webView, thankYou, null)
        client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", status, "Conflict", null, null))
        client.onPageFinished(webView, thankYou)

        // Finishing on the thank-you URL after an HTTP error does not end the screen, and the shop
        // never completed the order.
        assertFalse(web.isFinishing)
        assertFalse(completedOnShop(placed.id))
    }
}
