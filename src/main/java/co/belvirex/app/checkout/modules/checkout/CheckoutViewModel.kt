/*
 * Runs the checkout screen. setup loads the shop checkout or creates one, and each later action
 * calls the repository; most replies rebuild the rows from the repository's current checkout.
 * Sub-screen results come in through onActivityResult and are keyed by request code. Every
 * repository callback is wrapped by pending, so once clear() bumps the generation, late replies do
 * nothing instead of writing to LiveData. The loading state and the submit-enabled state always
 * change together, through startLoading and stopLoading.
 */
package co.belvirex.app.checkout.modules.checkout

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.isZero
import co.belvirex.app.utils.extensions.orFalse
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.cart.CartRepositoryInterface
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepositoryInterface
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.user.UserRepositoryInterface

class CheckoutViewModel(
    private val checkoutRepository: CheckoutRepositoryInterface = CheckoutRepository,
    private val cartRepository: CartRepositoryInterface = CartRepository,
    private val userRepository: UserRepositoryInterface = UserRepository
) : ViewModel() {

    val loadingLiveData = MutableLiveData<Boolean>()
    val submitButtonLabelLiveData = MutableLiveData<Int>()
    val checkoutItemsLiveData = MutableLiveData<List<CheckoutItem>>()
    val shippingRatesLiveEvent = SingleLiveEvent<List<ShippingRate>>()
    val submitCheckoutEnabledLiveData = MutableLiveData<Boolean>()
    val checkoutURLLiveEvent = SingleLiveEvent<String>()
    val startProcessingLiveEvent = SingleLiveEvent<PaymentType>()
    val errorLiveEvent = SingleLiveEvent<Int>()
    val showSignInLiveEvent = SingleLiveEvent<PaymentType>()
    val shippingErrorLiveEvent = SingleLiveEvent<Int>()
    val shippingRateLiveData = MutableLiveData<ShippingRate?>()

    /**
     * Decides the submit label, the submit path and whether the card row appears; it stays
     * CREDIT_CARD until setup supplies another value.
     */
    private var paymentType = PaymentType.CREDIT_CARD

    // Bumped by clear(): a shop callback issued under an older value is dropped.
    private var generation = 0

    fun setup(paymentType: PaymentType?) {
        this.paymentType = paymentType ?: PaymentType.CREDIT_CARD
        submitButtonLabelLiveData.value =
            if (this.paymentType.isNativeCheckout()) R.string.place_order else R.string.continue_to_payment

        startLoading()
        val loaded: (Checkout) -> Unit = { associateCustomerIfSignedIn() }
        // An existing checkout id means refetching that checkout; without one, a new checkout is
        // built from the current cart, which is an empty list if the cart LiveData has no value
        // yet.
        if (checkoutRepository.checkoutId != null) {
            checkoutRepository.fetchCheckout(pending(loaded), pending(::onFailure))
        } else {
            checkoutRepository.createCheckout(cartRepository.productsLiveData.value.orEmpty(), this.paymentType,
                pending(loaded), pending(::onFailure))
        }
    }

    /**
     * Checks run in the order the rows show; the first thing missing is the one reported.
     */
    fun submitClicked() {
        val checkout = checkoutRepository.getCheckout() ?: return
        // Nothing to pay means no card is needed, whatever the payment type.
        val isFree = checkout.paymentDueV2?.amountAsDecimal?.isZero().orFalse()
        // Example: signed in, address and rate set, CREDIT_CARD, no card, payment due 0 gives
        // isFree true, so processing starts without a card.
        when {
            !userRepository.isUserLoggedIn() -> showSignInLiveEvent.value = paymentType
            checkout.shippingAddress == null -> errorLiveEvent.value = R.string.error_missing_address
            checkout.shippingLine == null -> errorLiveEvent.value = R.string.error_missing_shipping_rate
            // Web payment skips the card check and hands the checkout's webUrl to the screen.
            !paymentType.isNativeCheckout() -> checkoutURLLiveEvent.value = checkout.webUrl
            checkoutRepository.creditCard == null && !isFree -> errorLiveEvent.value = R.string.error_missing_card
            else -> startProcessingLiveEvent.value = paymentType
        }
    }

    fun signInClicked() {
        showSignInLiveEvent.value = paymentType
    }

    fun shippingMethodClicked() {
        // Rates depend on the shipping address, so without one no shop call is made and loading
        // never starts.
        if (checkoutRepository.getCheckout()?.shippingAddress == null) {
            shippingErrorLiveEvent.value = R.string.error_shipping_address_first
            return
        }
        startLoading()
        checkoutRepository.fetchShippingRates(
            success = pending { rates ->
                stopLoading()
                shippingRatesLiveEvent.value = rates
            },
            failure = pending {
                stopLoading()
                shippingErrorLiveEvent.value = R.string.error_shipping_rates
            }
        )
    }

    fun updateShipping(rate: ShippingRate) {
        startLoading()
        checkoutRepository.updateShippingLine(rate, pending { postItems() }, pending(::onFailure))
    }

    /**
     * The sub-screens save to the repository themselves, so an OK result only needs the rows
     * rebuilt; sign-in also needs the checkout tied to the customer, and a paid web checkout goes
     * on to processing. A processing screen that did not finish leaves the checkout open.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        val isOk = resultCode == Activity.RESULT_OK
        when (requestCode) {
            1050, 1051, 1052, 1053, 45 -> if (isOk) postItems()
            44 -> if (isOk) {
                startLoading()
                associateCustomerIfSignedIn()
            }
            1054 -> if (isOk) startProcessingLiveEvent.value = PaymentType.WEB
            // Unlike the other codes, 1055 rebuilds the rows whatever the result code is.
            1055 -> postItems()
        }
    }

    fun clear() {
        // Nothing in the repository is cancelled; callbacks already wrapped by pending simply see
        // a newer generation and return without running.
        generation++
    }

    private fun associateCustomerIfSignedIn() {
        if (userRepository.isUserLoggedIn()) {
            // A signed-in customer is attached to the checkout before the rows are built; a guest
            // gets the rows at once, including the sign-in row.
            checkoutRepository.associateCustomer(pending { postItems() }, pending(::onFailure))
        } else {
            postItems()
        }
    }

    // Ends a shop call: the rows, the current rate and submit follow the repository's checkout.
    private fun postItems() {
        val checkout = checkoutRepository.getCheckout()
        shippingRateLiveData.value = checkout?.shippingLine
        // With no checkout, the rows become an empty list and the rate becomes null.
        checkoutItemsLiveData.value = checkout?.let(::buildItems).orEmpty()
        stopLoading()
    }

    private fun buildItems(checkout: Checkout): List<CheckoutItem> {
        // Store pickup is recognised only by this exact shipping-line handle.
        val isStorePickup = checkout.shippingLine?.handle == "store-pickup"
        val billingAddress = checkoutRepository.billingAddress
        // listOfNotNull drops the rows whose takeIf or takeUnless gave null; Shipping and Summary
        // are always present. Example: a signed-in customer paying on the web, not picking up in
        // store, gets [Shipping, Summary].
        return listOfNotNull(
            CheckoutItem.Session.takeUnless { userRepository.isUserLoggedIn() },
            CheckoutItem.Shipping(checkout.shippingAddress?.let(::format), checkout.shippingLine),
            CheckoutItem.SelectedStore(checkoutRepository.selectedStore).takeIf { isStorePickup },
            CheckoutItem.CardPayment(
                card = checkoutRepository.creditCard,
                billingAddress = billingAddress?.let(::format),
                hasSelectedStore = isStorePickup && checkoutRepository.selectedStore != null,
                billingEqualsShipping = billingAddress == null || billingAddress == checkout.shippingAddress
            ).takeIf { paymentType.isNativeCheckout() },
            CheckoutItem.Summary(checkout.lineItems, checkout.subtotalPriceV2, checkout.shippingLine?.price,
                checkout.totalPriceV2, checkout.note)
        )
    }

    /**
     * Empty pieces are dropped before joining. Example: names null, address1 "1 Main St", city
     * "Springfield", province "ON", zip null and country null give "1 Main St, Springfield, ON".
     */
    private fun format(address: Address) = with(address) {
        listOf(listOfNotNull(firstName, lastName).joinToString(" "), address1, address2, city,
            listOfNotNull(province, zip).joinToString(" "), country)
            .filterNot { it.isNullOrBlank() }
            .joinToString(", ")
    }

    /**
     * The exception's details are not used; every failure shows the same generic message.
     */
    private fun onFailure(exception: Exception) {
        stopLoading()
        errorLiveEvent.value = R.string.generic_failure
    }

    private fun startLoading() {
        loadingLiveData.value = true
        submitCheckoutEnabledLiveData.value = false
    }

    private fun stopLoading() {
        loadingLiveData.value = false
        // Submit is re-enabled only when a checkout is loaded, so a failed first load leaves it
        // disabled.
        submitCheckoutEnabledLiveData.value = checkoutRepository.getCheckout() != null
    }

    /**
     * The generation is captured when the wrapper is made, so pending must be called when the
     * request is issued, not inside the reply.
     */
    private fun <T> pending(callback: (T) -> Unit): (T) -> Unit {
        val issued = generation
        return { if (issued == generation) callback(it) }
    }
}
