/*
 * Drives the checkout screen in Robolectric against the shop that ShopRule sets up. Each
 * sub-screen (address, card, notes, store locator, sign-in) is run from the intent the screen
 * started, and its result is handed back through receiveResult. State passes through
 * CheckoutRepository, which the screens and the tests both read and write, and through the shop's
 * server record, which is checked after each row is saved. Clicks go through click(), which moves
 * the main looper's clock past the click guard and then runs pending work, so dialogs and started
 * activities can be read straight after.
 */
package co.belvirex.app.checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import co.belvirex.app.ShopRule
import co.belvirex.app.awaitCall
import co.belvirex.app.awaitMain
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.checkout.modules.address.AddressActivity
import co.belvirex.app.checkout.modules.checkout.CheckoutActivity
import co.belvirex.app.checkout.modules.checkout.CheckoutViewModel
import co.belvirex.app.checkout.modules.creditcard.CreditCardActivity
import co.belvirex.app.checkout.modules.notes.NotesActivity
import co.belvirex.app.checkout.modules.storelocator.StoreLocatorActivity
import co.belvirex.app.checkout.utils.enums.AddressType
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import kotlinx.android.synthetic.main.activity_checkout.submitOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

/**
 * The checkout screen as the app starts it (CHECKOUT_ACTIVITY with a "paymentType"), against the
 * shop stand-in; sub-screens are run from the intents the screen started and their results handed
 * back to it. The screen is tall enough for every row to be laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class CheckoutActivityTest {

    @get:Rule
    val shop = ShopRule()

    /**
     * The address the tests save; address2 is null, and the expected row text has no part for it.
     */
    private val home = Address("Ana", "Morel", "1 Front St", null, "Toronto", "ON", "M5J 2X5", "CA")
    /**
     * A Luhn-valid card with a far expiry, put straight into CheckoutRepository.creditCard where a
     * test needs a card without running the card screen.
     */
    private val visa = CreditCard("4242424242424242", "Ana", "Morel", "12", "2099", "123")

    // --- the jobs ---

    @Test
    fun openingCreatesTheCheckoutFromTheCartThenResumesItWithTheLabelOfEachPaymentType() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT.copy(quantity = 2))

        val native = open(PaymentType.CREDIT_CARD)
        // This is the checkout created on opening; the WEB open below must find the same id
        // instead of making a new checkout.
        val id = CheckoutRepository.checkoutId!!
        assertEquals("Place order", native.submitOrder.text)
        // tint() reads the submit button's background tint, which follows whether submitting is
        // allowed.
        assertEquals(native.getColor(R.color.submit_enabled), tint(native))
        // The line items put the quantity first, unlike the cart screen's rows.
        assertEquals("2 × Linen shirt", native.text(R.id.lineItems))
        assertEquals("Add a shipping address", native.text(R.id.shippingAddress))
        assertTrue(native.has(R.id.paymentLayout))
        // The signed-in customer's email reached the shop's record when the checkout was created.
        assertEquals(ShopRule.ANA_EMAIL, shop.server.checkout(id)["email"].asString)

        val web = open(PaymentType.WEB)
        assertEquals(id, CheckoutRepository.checkoutId)
        assertEquals("Continue to payment", web.submitOrder.text)
        // has() only tests whether the view exists in the layout; for a web payment the card row
        // is absent, not merely hidden.
        assertFalse(web.has(R.id.paymentLayout))
    }

    @Test
    fun signedOutTheSignInRowAndSubmitOpenSignInAndComingBackSignedInAssociatesTheCustomer() {
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.WEB)

        // While signed out, the sign-in row starts request 44 for the authentication screen and
        // passes the payment type along.
        click(activity.findViewById(R.id.signInButton))
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(44, signIn.requestCode)
        assertEquals(AddressableActivities.USER_AUTHENTICATION_ACTIVITY.getIntentFor(activity.packageName).component, signIn.intent.component)
        assertEquals(PaymentType.WEB, signIn.intent.getSerializableExtra("paymentType"))
        // Submitting while signed out takes the same sign-in route before any order check.
        click(activity.submitOrder)
        assertEquals(44, shadowOf(activity).nextStartedActivityForResult.requestCode)

        shop.signIn()
        // The result carries the payment type back; once it is handled, the sign-in row is removed
        // and the customer's email is tied to the checkout.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("paymentType", PaymentType.WEB))
        awaitMain { !activity.has(R.id.signInButton) }
        assertEquals(ShopRule.ANA_EMAIL, shop.server.checkout(CheckoutRepository.checkoutId!!)["email"].asString)
    }

    @Test
    fun theShippingAddressIsSavedOnTheShopsCheckoutAndShownInItsRow() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.CREDIT_CARD)

        click(activity.findViewById(R.id.shippingAddress))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The shipping address uses request 1052 with AddressType.SHIPPING; billing, below, uses
        // 1053 with BILLING on the same AddressActivity.
        assertEquals(1052, started.requestCode)
        assertEquals(AddressType.SHIPPING, started.intent.getSerializableExtra("addressType"))
        assertEquals(Activity.RESULT_OK, runSubScreen(AddressActivity::class.java, started.intent) { fillAddress(it, home) })

        // The result carries no data, so the row's new text has to come from what the address
        // screen saved, not from the intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        awaitMain { activity.text(R.id.shippingAddress) == "Ana Morel, 1 Front St, Toronto, ON M5J 2X5, CA" }
        // The server record keeps the address in a nested shippingAddress object.
        assertEquals("1 Front St", shop.server.checkout(CheckoutRepository.checkoutId!!)["shippingAddress"].asJsonObject["address1"].asString)
    }

    @Test
    fun shippingNeedsAnAddressThenTheShopsRatesAreOfferedAndThePickedOneChangesTheTotal() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.CREDIT_CARD)

        click(activity.findViewById(R.id.shippingMethod))
        // With no address there are no rates to offer, so a dialog explains this instead of
        // listing them.
        assertEquals("Add a shipping address to see the shipping methods.", dialogMessage())

        // setAddress saves through the repository directly, without the address screen covered
        // above.
        setAddress(home)
        val totalBefore = activity.text(R.id.total)
        val express = pickRate(activity, "canada-post-express")
        // -1 is ListView's INVALID_POSITION: no rate was checked when the dialog first opened.
        assertEquals(-1, express.checkedBefore)
        awaitMain { activity.text(R.id.shippingMethod) == "Canada Post Xpresspost — CAD 19.99" }
        // 68.99 is the shirt's 49.00 plus the 19.99 express rate.
        assertEquals("Total: CAD 68.99", activity.text(R.id.total))
        assertTrue(totalBefore != activity.text(R.id.total))
        assertEquals("canada-post-express", shop.server.checkout(CheckoutRepository.checkoutId!!)["shippingLine"].asJsonObject["handle"].asString)

        // Reopening the dialog shows the earlier pick checked, so the regular pick sees express's
        // index as checkedBefore.
        assertEquals(express.index, pickRate(activity, "canada-post-regular").checkedBefore)
    }

    @Test
    fun storePickupAddsTheStoreRowWhosePickedStoreMakesTheCardAskForABillingAddress() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        CheckoutRepository.creditCard = visa
        val activity = open(PaymentType.CREDIT_CARD)
        setAddress(home)
        // The store row exists only once a pickup rate is chosen.
        assertFalse(activity.has(R.id.selectedStore))

        pickRate(activity, "store-pickup")
        awaitMain { activity.has(R.id.selectedStore) }
        assertEquals("Choose a store", activity.text(R.id.selectedStore))
        // shown() needs the view and all its ancestors visible, which is stricter than has().
        assertTrue(activity.shown(R.id.sameAsShippingLayout))

        click(activity.findViewById(R.id.selectedStore))
        val started = shadowOf(activity).nextStartedActivityForResult
        // Choosing a store uses request 45 on the store locator screen.
        assertEquals(45, started.requestCode)
        assertEquals(AddressableActivities.STORE_LOCATOR_ACTIVITY.getIntentFor(activity.packageName).component, started.intent.component)
        assertEquals(Activity.RESULT_OK, runSubScreen(StoreLocatorActivity::class.java, started.intent) {
            // Picks the second store in the list, at index 1.
            shadowOf(it.findViewById<ListView>(R.id.storeList)).performItemClick(1)
        })

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The store row shows the name, then the address on a second line.
        awaitMain { activity.text(R.id.selectedStore) == "Belvirex Uptown\n2500 Yonge St, Toronto ON" }
        assertTrue(activity.shown(R.id.billingPlaceholder))
        assertTrue(activity.shown(R.id.addAddressButton))
        // After a store is picked, the card's billing address has to be entered: a placeholder and
        // an add button show, and the same-as-shipping option is hidden.
        assertFalse(activity.shown(R.id.sameAsShippingLayout))
    }

    @Test
    fun aCardIsCheckedOnItsScreenThenShownWithItsLastDigitsAndBrandAndItsBillingAddressCanBeEdited() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.CREDIT_CARD)
        // With no card yet, the payment row offers an add button.
        assertTrue(activity.shown(R.id.addPaymentButton))

        click(activity.findViewById(R.id.paymentLayout))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The card screen uses request 1050.
        assertEquals(1050, started.requestCode)
        assertEquals(Activity.RESULT_OK, runSubScreen(CreditCardActivity::class.java, started.intent) { card ->
            fillCard(card, "4242 4242 4242 4241", "12", "2099")
            // The first number fails the Luhn check: doubling every second digit from the right of
            // 4242…4242 gives eight 8s and eight 2s, 80 in all, a multiple of ten; ending in 1
            // instead of 2 gives 79.
            assertEquals("This card number is not valid.", dialogMessage())
            // 01/20 is a past month, so here the number passes but the date fails.
            fillCard(card, "4242 4242 4242 4242", "01", "20")
            assertEquals("This card has expired.", dialogMessage())
            // After either error the card screen stays open for another try.
            assertFalse(card.isFinishing)
            fillCard(card, "4242 4242 4242 4242", "12", "2099")
        })

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The row shows only the last four digits; the icon is checked by the resource it was
        // created from.
        awaitMain { activity.text(R.id.paymentInformation) == "Ending with 4242" }
        val icon = activity.findViewById<ImageView>(R.id.cardIcon).drawable
        assertEquals(R.drawable.ic_card_visa, shadowOf(icon).createdFromResId)
        // A new card's billing section first offers same-as-shipping; entering a different billing
        // address below hides that option.
        assertTrue(activity.shown(R.id.sameAsShippingLayout))

        click(activity.findViewById(R.id.billingAddressLayout))
        val billing = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1053, billing.requestCode)
        assertEquals(AddressType.BILLING, billing.intent.getSerializableExtra("addressType"))
        // Only address1 differs from the shipping address, so the row text shows the billing
        // address was the one used.
        runSubScreen(AddressActivity::class.java, billing.intent) { fillAddress(it, home.copy(address1 = "2 Bay St")) }
        shadowOf(activity).receiveResult(billing.intent, Activity.RESULT_OK, null)
        awaitMain { activity.text(R.id.billingAddress) == "Ana Morel, 2 Bay St, Toronto, ON M5J 2X5, CA" }
        assertFalse(activity.shown(R.id.sameAsShippingLayout))
    }

    @Test
    fun theOrderNoteIsSavedOnTheShopsCheckoutAndShownInTheSummary() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.WEB)
        // The placeholder shows while no note is saved.
        assertEquals("Add a note to your order", activity.text(R.id.note))

        click(activity.findViewById(R.id.note))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The notes screen uses request 1051.
        assertEquals(1051, started.requestCode)
        assertEquals(Activity.RESULT_OK, runSubScreen(NotesActivity::class.java, started.intent) {
            it.findViewById<EditText>(R.id.noteInput).setText("Leave it at the door")
            click(it.findViewById(R.id.saveNote))
        })

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        awaitMain { activity.text(R.id.note) == "Leave it at the door" }
        // The note is kept on the shop's checkout record, not only on the screen.
        assertEquals("Leave it at the door", shop.server.checkout(CheckoutRepository.checkoutId!!)["note"].asString)
    }

    @Test
    fun nativeSubmitNamesWhatIsMissingThenStartsProcessingWhoseOutcomeReloadsOrEndsTheScreen() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.CREDIT_CARD)

        // Each submit shows a dialog naming the first missing part, in the order address, shipping
        // method, card; supplying each part moves on to the next message.
        click(activity.submitOrder)
        assertEquals("Add a shipping address first.", dialogMessage())
        setAddress(home)
        click(activity.submitOrder)
        assertEquals("Choose a shipping method first.", dialogMessage())
        // setRate sets the shipping line through the repository, without the dialog.
        setRate("canada-post-regular")
        click(activity.submitOrder)
        assertEquals("Add a payment card first.", dialogMessage())

        // A card placed in the repository is enough for submit to go ahead.
        CheckoutRepository.creditCard = visa
        click(activity.submitOrder)
        val processing = shadowOf(activity).nextStartedActivityForResult
        // Processing uses request 1055 and receives the payment type.
        assertEquals(1055, processing.requestCode)
        assertEquals("co.belvirex.app.checkout.modules.processing.ProcessingActivity", processing.intent.component?.className)
        assertEquals(PaymentType.CREDIT_CARD, processing.intent.getSerializableExtra("paymentType"))

        // A cancelled processing result reloads the checkout, so the card row is filled again; an
        // OK result ends the checkout screen.
        shadowOf(activity).receiveResult(processing.intent, Activity.RESULT_CANCELED, null)
        awaitMain { activity.text(R.id.paymentInformation) == "Ending with 4242" }
        assertFalse(activity.isFinishing)
        shadowOf(activity).receiveResult(processing.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webSubmitSlidesInTheShopsPageAndItsPaymentStartsProcessing() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        val activity = open(PaymentType.WEB)
        setAddress(home)
        setRate("canada-post-regular")

        click(activity.submitOrder)
        val web = shadowOf(activity).nextStartedActivityForResult
        // Web submit starts the web checkout with request 1054, the shop's webUrl and slide
        // animations.
        assertEquals(1054, web.requestCode)
        assertEquals(AddressableActivities.WEB_CHECKOUT_ACTIVITY.getIntentFor(activity.packageName).component, web.intent.component)
        assertEquals(shop.server.checkout(CheckoutRepository.checkoutId!!)["webUrl"].asString, web.intent.getStringExtra("url"))
        assertEquals(R.anim.slide_in_right, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.slide_out_left, shadowOf(activity).pendingTransitionExitAnimationResourceId)

        // An OK result from the web page goes straight on to processing with the WEB type.
        shadowOf(activity).receiveResult(web.intent, Activity.RESULT_OK, null)
        val processing = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1055, processing.requestCode)
        assertEquals(PaymentType.WEB, processing.intent.getSerializableExtra("paymentType"))
    }

    // --- the rules the jobs rest on ---

    @Test
    fun submitStaysDisabledWithoutACheckoutAndWhileAShopCallRuns() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        // storefrontUrl is shared configuration, so it is saved here and restored before a working
        // checkout is opened.
        val storefront = BelvirexConfiguration.storefrontUrl
        // Nothing answers at this address, so creating the checkout fails: the generic error shows
        // and submit stays disabled.
        BelvirexConfiguration.storefrontUrl = "http://127.0.0.1:1/"
        val failed = start(PaymentType.CREDIT_CARD)
        awaitMain { !dialogMessage().isNullOrEmpty() }
        assertEquals("Something went wrong. Please try again.", dialogMessage())
        assertFalse(failed.submitOrder.isEnabled)
        assertEquals(failed.getColor(R.color.submit_disabled), tint(failed))

        BelvirexConfiguration.storefrontUrl = storefront
        val activity = open(PaymentType.CREDIT_CARD)
        setAddress(home)
        // Checked as the click returns, before the shop's answer can be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // performClick is called directly because click() idles the main looper afterwards, which
        // could handle the shop's answer before the check.
        activity.findViewById<View>(R.id.shippingMethod).performClick()
        // Submit is disabled as soon as the rates call starts and is enabled again when that call
        // ends.
        assertFalse(activity.submitOrder.isEnabled)
        assertEquals(activity.getColor(R.color.submit_disabled), tint(activity))
        awaitMain { activity.submitOrder.isEnabled }
        assertEquals(activity.getColor(R.color.submit_enabled), tint(activity))
    }

    @Test
    fun unreachableRatesShowTheShippingErrorAndAFreeOrderNeedsNoCard() {
        shop.signIn()
        // A cart with only gift wrap which, with store pickup, leaves nothing to pay.
        shop.fillCart(ShopRule.GIFT_WRAP)
        val activity = open(PaymentType.CREDIT_CARD)
        setAddress(home)
        val storefront = BelvirexConfiguration.storefrontUrl
        // Breaking the storefront after the address is saved makes only the rates request fail.
        BelvirexConfiguration.storefrontUrl = "http://127.0.0.1:1/"
        click(activity.findViewById(R.id.shippingMethod))
        // Submit is enabled again after the failed call, and the dialog names the shipping error
        // rather than the generic one.
        awaitMain { activity.submitOrder.isEnabled }
        assertEquals("The shipping methods could not be loaded.", dialogMessage())

        BelvirexConfiguration.storefrontUrl = storefront
        setRate("store-pickup")
        click(activity.submitOrder)
        // Processing starts although this test never set a card, because the order is free.
        assertEquals(1055, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun cardScreenKeepsOnlyLuhnValidNumbersThroughTheirExpiryMonthAndTellsTheirBrand() {
        val now = Calendar.getInstance()
        // The expiry is built from the current month and two-digit year, so the card is in its
        // last valid month and must still be accepted.
        val thisMonth = "%02d".format(now.get(Calendar.MONTH) + 1)
        val thisYear = (now.get(Calendar.YEAR) % 100).toString()
        // A plain intent is enough; the card screen needs no extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditCardActivity::class.java)

        assertEquals(Activity.RESULT_OK, runSubScreen(CreditCardActivity::class.java, intent) { fillCard(it, "5555555555554444", thisMonth, thisYear) })
        // The card saved in CheckoutRepository carries the brand drawable and the last four
        // digits.
        assertEquals(R.drawable.ic_card_mastercard, CheckoutRepository.creditCard?.cardImage)
        assertEquals("4444", CheckoutRepository.creditCard?.lastFourDigits)
        // Month 13 is outside 1 to 12 and is reported as expired, not as a bad number.
        runSubScreen(CreditCardActivity::class.java, intent) { fillCard(it, "378282246310005", "13", "2099") }.also {
            assertEquals("This card has expired.", dialogMessage())
        }
        // A four-digit number is rejected as not valid.
        runSubScreen(CreditCardActivity::class.java, intent) { fillCard(it, "4242", "12", "2099") }.also {
            assertEquals("This card number is not valid.", dialogMessage())
        }
        assertEquals(R.drawable.ic_card_amex, CreditCard("378282246310005", "", "", "", "", "").cardImage)
        // A number whose brand the model has no icon for gives a null cardImage.
        assertNull(CreditCard("3530111333300000", "", "", "", "", "").cardImage)
    }

    @Test
    fun answersArrivingAfterClearAreDropped() {
        shop.signIn()
        shop.fillCart(ShopRule.SHIRT)
        // The view model is used here without any screen.
        val viewModel = CheckoutViewModel()
        viewModel.setup(PaymentType.CREDIT_CARD)
        // clear() comes straight after setup() has started its shop calls, so their answers arrive
        // after it.
        viewModel.clear()

        // Waits until the repository holds the checkout, which shows the shop answered, then gives
        // the main looper 200 ms more for any posted updates.
        awaitMain { CheckoutRepository.getCheckout() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The items stay unset and loading stays true: the answer that came after clear() was
        // ignored.
        assertNull(viewModel.checkoutItemsLiveData.value)
        assertEquals(true, viewModel.loadingLiveData.value)
    }

    // --- helpers ---

    private class Pick(val index: Int, val checkedBefore: Int)

    /**
     * Built the way the app builds it, from AddressableActivities and the package name, plus the
     * paymentType extra the screen reads.
     */
    private fun checkoutIntent(type: PaymentType) =
        AddressableActivities.CHECKOUT_ACTIVITY.getIntentFor(RuntimeEnvironment.getApplication().packageName).putExtra("paymentType", type)

    /**
     * Returns as soon as setup() has run, without waiting for the shop; the failure test needs
     * this because submit never becomes enabled there.
     */
    private fun start(type: PaymentType): CheckoutActivity =
        Robolectric.buildActivity(CheckoutActivity::class.java, checkoutIntent(type)).setup().get()

    // Started as the app starts it, and waited on until the checkout exists and its rows show.
    private fun open(type: PaymentType): CheckoutActivity = start(type).also { activity ->
        awaitMain { activity.submitOrder.isEnabled && activity.has(R.id.total) }
    }

    // Runs a sub-screen from the intent the checkout started; its result code once it finished.
    private fun <T : Activity> runSubScreen(type: Class<T>, intent: Intent, use: (T) -> Unit): Int {
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        use(screen)
        // A sub-screen that rejects its input shows a dialog and stays open, so the wait also ends
        // on a dialog message; the code returned is then whatever result the screen has set by
        // then.
        awaitMain { screen.isFinishing || !dialogMessage().isNullOrEmpty() }
        return shadowOf(screen).resultCode
    }

    private fun fillAddress(screen: Activity, address: Address) {
        // address2 may be null, and setText(null) leaves that field empty.
        val values = listOf(address.firstName, address.lastName, address.address1, address.address2, address.city,
            address.province, address.zip, address.country)
        // zip pairs field ids with values by position, so both lists must keep the same order.
        listOf(R.id.firstName, R.id.lastName, R.id.address1, R.id.address2, R.id.city, R.id.province, R.id.zip, R.id.country)
            .zip(values) { id, value -> screen.findViewById<EditText>(id).setText(value) }
        click(screen.findViewById(R.id.saveAddress))
        // Saving finishes the address screen; the wait makes sure of this before the caller reads
        // the result.
        awaitMain { screen.isFinishing }
    }

    /**
     * The name and CVV are fixed, and only the number and expiry vary; nothing is waited on here,
     * so callers read the dialog or let runSubScreen wait.
     */
    private fun fillCard(screen: Activity, number: String, month: String, year: String) {
        screen.findViewById<EditText>(R.id.cardNumber).setText(number)
        screen.findViewById<EditText>(R.id.cardName).setText("Ana Morel")
        screen.findViewById<EditText>(R.id.cardMonth).setText(month)
        screen.findViewById<EditText>(R.id.cardYear).setText(year)
        screen.findViewById<EditText>(R.id.cardCvv).setText("123")
        click(screen.findViewById(R.id.saveCard))
    }

    // Opens the rates dialog from the Shipping row and picks the rate with that handle.
    private fun pickRate(activity: CheckoutActivity, handle: String): Pick {
        click(activity.findViewById(R.id.shippingMethod))
        // Waits for the dialog's list, then fetches the same rates from the repository; the pick
        // relies on the list showing them in the repository's order.
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val rates = awaitCall<List<ShippingRate>> { ok, fail -> CheckoutRepository.fetchShippingRates(ok, fail) }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // checkedBefore is read before the click, so it records what the dialog had checked when
        // it opened.
        val pick = Pick(rates.indexOfFirst { it.handle == handle }, list.checkedItemPosition)
        shadowOf(list).performItemClick(pick.index)
        // Returns only after the repository's checkout holds the chosen rate and submit is enabled
        // again.
        awaitMain { activity.submitOrder.isEnabled && CheckoutRepository.getCheckout()?.shippingLine?.handle == handle }
        return pick
    }

    private fun setAddress(address: Address) {
        // Saved through the repository, with no screen involved.
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.updateShippingAddress(address, ok, fail) }
    }

    private fun setRate(handle: String) {
        // Rates come from the shop, so the handle is turned into the rate object
        // updateShippingLine needs; first throws if no offered rate has that handle.
        val rates = awaitCall<List<ShippingRate>> { ok, fail -> CheckoutRepository.fetchShippingRates(ok, fail) }
        awaitCall<Checkout> { ok, fail -> CheckoutRepository.updateShippingLine(rates.first { it.handle == handle }, ok, fail) }
    }

    // setSafeOnClickListener drops a click within a second of the last, so the clock moves on first.
    private fun click(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.performClick()
        // idle() runs what the click posted, so dialogs and started activities can be read
        // straight away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Null when the button has no tint list.
     */
    private fun tint(activity: CheckoutActivity) = ViewCompat.getBackgroundTintList(activity.submitOrder)?.defaultColor

    private fun Activity.has(id: Int) = findViewById<View>(id) != null

    private fun Activity.shown(id: Int) = findViewById<View>(id)?.isShown == true

    /**
     * Null when the view is absent, so a comparison with expected text fails instead of throwing.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()
}
