/*
 * Shows the checkout screen as a list fed by CheckoutViewModel and sends each user action either
 * to the view model or to another screen started for a result. onCreate passes the optional
 * payment type from the launching intent to the view model, then subscribes to its streams, binds
 * the adapter and wires the submit button. Those streams drive the loading dialog, the submit
 * button's label, enabled state and tint, the item list, the shipping rate picker, error dialogs,
 * and navigation to web checkout, sign-in and processing. Every result comes back through
 * onActivityResult, which either ends the flow or hands the result to the view model.
 */
package co.belvirex.app.checkout.modules.checkout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.R as BaseR
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.modules.address.AddressActivity
import co.belvirex.app.checkout.modules.creditcard.CreditCardActivity
import co.belvirex.app.checkout.modules.notes.NotesActivity
import co.belvirex.app.checkout.modules.processing.ProcessingActivity
import co.belvirex.app.checkout.utils.adapters.CheckoutAdapter
import co.belvirex.app.checkout.utils.enums.AddressType
import co.belvirex.app.checkout.utils.listeners.CreditCardListener
import co.belvirex.app.checkout.utils.listeners.SelectedStoreListener
import co.belvirex.app.checkout.utils.listeners.SessionListener
import co.belvirex.app.checkout.utils.listeners.ShippingListener
import co.belvirex.app.checkout.utils.listeners.SummaryListener
import co.belvirex.app.checkout.utils.sealeds.CheckoutItem
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.extensions.showErrorDialog
import co.belvirex.app.utils.extensions.showShippingRateOptionsDialog
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.updateRippleTint
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import kotlinx.android.synthetic.main.activity_checkout.*

class CheckoutActivity : BaseToolbarActivity(), SessionListener, CreditCardListener, SummaryListener, ShippingListener, SelectedStoreListener {

    // Lazy, so the provider is not queried until onCreate first uses it; the view model is scoped
    // to this activity and outlives configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this)[CheckoutViewModel::class.java]
    }
    // The activity is passed as all five listener arguments, one for each listener interface it
    // implements; the adapter is only attached to the list in setupView.
    private val adapter = CheckoutAdapter(this, this, this, this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        // The safe cast yields null when the extra is missing or is not a PaymentType, so the view
        // model must accept a null payment type.
        viewModel.setup(intent.getSerializableExtra("paymentType") as? PaymentType)
        setupObservers()
        setupView()
        setupListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful processing screen ends the checkout flow
        if (resultCode == Activity.RESULT_OK && requestCode == 1055) {
            finish()
        }
        else {
            // The request code is forwarded but the data Intent is not, so this covers requests
            // 1050 to 1054, 44 and 45, as well as processing (1055) ending without RESULT_OK.
            viewModel.onActivityResult(requestCode, resultCode)
        }
    }

    override fun onDestroy() {
        // The view model is cleared before the superclass teardown runs.
        viewModel.clear()
        super.onDestroy()
    }

    private fun setupView() {
        checkoutRecyclerView.adapter = adapter
        setupToolbar(toolbar)

        // The button starts with the disabled tint; submitCheckoutObserver switches the tint
        // whenever the enabled state changes.
        submitOrder.updateRippleTint(ContextCompat.getColor(this, R.color.submit_disabled))
    }

    private fun setupObservers() {
        viewModel.apply {
            // Each pair ties one view model stream to the handler that reacts to it.
            setupObserver(loadingLiveData to ::loadingObserver)
            setupObserver(submitButtonLabelLiveData to ::submitButtonLabelObserver)
            setupObserver(checkoutItemsLiveData to ::checkoutItemsObserver)
            setupObserver(shippingRatesLiveEvent to ::shippingRatesObserver)
            setupObserver(submitCheckoutEnabledLiveData to ::submitCheckoutObserver)
            setupObserver(checkoutURLLiveEvent to ::showWebViewActivity)
            setupObserver(startProcessingLiveEvent to ::processingObserver)
            setupObserver(errorLiveEvent to ::errorObserver)
            setupObserver(showSignInLiveEvent to ::showSignInObserver)
            setupObserver(shippingErrorLiveEvent to ::shippingErrorObserver)
        }
    }

    private fun setupListeners() {
        submitOrder.setSafeOnClickListener {
            viewModel.submitClicked()
        }
    }

    private fun loadingObserver(isLoading: Boolean) {
        if (isLoading) showLoadingDialog() else dismissLoadingDialog()
    }

    private fun errorObserver(errorRes: Int) {
        showErrorDialog(errorRes)
    }

    private fun shippingErrorObserver(messageRes: Int) {
        showErrorDialog(messageRes)
    }

    private fun submitButtonLabelObserver(labelRes: Int) {
        submitOrder.text = getString(labelRes)
    }

    private fun checkoutItemsObserver(items: List<CheckoutItem>) {
        adapter.setItems(items)
    }

    private fun shippingRatesObserver(shippingRates: List<ShippingRate>) {
        // The current value of shippingRateLiveData is passed as the existing choice and may be
        // null if no rate has been set; picking a rate sends it back through updateShipping.
        showShippingRateOptionsDialog(shippingRates, viewModel.shippingRateLiveData.value) { viewModel.updateShipping(it) }
    }

    private fun submitCheckoutObserver(isEnabled: Boolean) {
        submitOrder.isEnabled = isEnabled

        // This holds a color resource id, which is only resolved to an actual color in the next
        // call.
        val color: Int = if (isEnabled) R.color.submit_enabled else R.color.submit_disabled

        submitOrder.updateRippleTint(ContextCompat.getColor(this, color))
    }

    private fun showWebViewActivity(url: String) {
        // toUpperCase() without arguments uses the device's default locale.
        val checkoutTitle = getString(BaseR.string.checkout).toUpperCase()

        // Inside run, this refers to the package name string, so the web checkout intent is built
        // for this app's package; if the name were null, nothing would be launched.
        packageName?.run {
            val intent = AddressableActivities.WEB_CHECKOUT_ACTIVITY.getIntentFor(this).apply {
                putExtra("url", url)
                putExtra("title", checkoutTitle)
                putExtra("should_animate", true)
            }

            // Request 1054 has no special case, so its result goes to the view model.
            startActivityForResult(intent, 1054)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    private fun processingObserver(paymentType: PaymentType) {
        showProcessingScreen(paymentType)
    }

    private fun showProcessingScreen(paymentType: PaymentType) {
        val intent = Intent(this, ProcessingActivity::class.java).apply {
            putExtra("paymentType", paymentType)
        }
        // Request 1055 is the only code onActivityResult checks for success; RESULT_OK here
        // finishes this activity.
        startActivityForResult(intent, 1055)
    }

    private fun showSignInObserver(paymentType: PaymentType) {
        val intent = AddressableActivities.USER_AUTHENTICATION_ACTIVITY.getIntentFor(packageName).apply {
            putExtra("paymentType", paymentType)
        }
        // Sign-in result (44) is handed to the view model with the rest.
        startActivityForResult(intent, 44)
    }

    override fun signInClicked() {
        viewModel.signInClicked()
    }

    override fun addCreditCardClicked() {
        // Credit card entry uses 1050, notes 1051, shipping address 1052 and billing address 1053;
        // the two address requests differ only in the addressType extra.
        startActivityForResult(Intent(this, CreditCardActivity::class.java), 1050)
    }

    override fun editBillingAddress() {
        val intent = Intent(this, AddressActivity::class.java).apply {
            putExtra("addressType", AddressType.BILLING)
        }
        startActivityForResult(intent, 1053)
    }

    override fun notesClicked() {
        startActivityForResult(Intent(this, NotesActivity::class.java), 1051)
    }

    override fun addressClicked() {
        val intent = Intent(this, AddressActivity::class.java).apply {
            putExtra("addressType", AddressType.SHIPPING)
        }
        startActivityForResult(intent, 1052)
    }

    override fun shippingMethodClicked() {
        viewModel.shippingMethodClicked()
    }

    override fun selectedStoreClicked() {
        AddressableActivities
            .STORE_LOCATOR_ACTIVITY
            .getIntentFor(packageName)
            .also {
                // also returns the intent unchanged; the store locator result comes back as
                // request 45.
                startActivityForResult(it, 45)
            }
    }
}
