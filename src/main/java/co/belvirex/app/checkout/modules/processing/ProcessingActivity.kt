/*
 * Shows an order being placed and its outcome. On first creation onCreate asks the view model to
 * place the order with the payment type from the intent, then observes four streams: the checkout
 * state switches between a spinner and a result message with a Done button, the product stream
 * lists the ordered items, and either error stream opens a dialog. Done finishes with RESULT_OK,
 * while closing an error dialog finishes with RESULT_CANCELED.
 */
package co.belvirex.app.checkout.modules.processing

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.R
import co.belvirex.app.checkout.utils.enums.CheckoutState
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.gone
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.visible

class ProcessingActivity : BaseToolbarActivity() {

    private val viewModel by lazy {
        ViewModelProviders.of(this)[ProcessingViewModel::class.java]
    }

    private val progress by lazy { findViewById<ProgressBar>(R.id.processingProgress) }
    private val message by lazy { findViewById<TextView>(R.id.processingMessage) }
    private val products by lazy { findViewById<TextView>(R.id.processingProducts) }
    private val done by lazy { findViewById<Button>(R.id.processingDone) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_processing)

        // The view model outlives a configuration change with its state, so the order is only
        // placed on the first creation, never twice.
        if (savedInstanceState == null) {
            // The safe cast passes null to setup when the "paymentType" extra is missing or is not
            // a PaymentType.
            viewModel.setup(intent.getSerializableExtra("paymentType") as? PaymentType)
        }
        // setupObserver skips null values, so none of the observers below needs a null check.
        viewModel.apply {
            setupObserver(checkoutStateLiveData to ::checkoutStateObserver)
            setupObserver(productsLiveData to ::productsObserver)
            setupObserver(errorLiveEvent to ::errorObserver)
            setupObserver(userErrorLiveEvent to ::userErrorObserver)
        }

        // Done leaves with OK whatever the outcome, which also closes the checkout screen.
        done.setSafeOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * PROCESSING hides Done while the order is in flight. COMPLETE and OUT_OF_STOCK both go
     * through showResult, which swaps the spinner for the message and shows Done.
     */
    private fun checkoutStateObserver(state: CheckoutState) {
        when (state) {
            CheckoutState.PROCESSING -> {
                progress.visible()
                message.setText(R.string.processing_order)
                done.gone()
            }
            CheckoutState.COMPLETE -> showResult(R.string.processing_thank_you)
            CheckoutState.OUT_OF_STOCK -> showResult(R.string.processing_out_of_stock)
        }
    }

    private fun showResult(messageRes: Int) {
        progress.gone()
        message.setText(messageRes)
        done.visible()
    }

    private fun productsObserver(items: List<CartItem>) {
        // Each item becomes one line from the processing_product format, with title then quantity,
        // so two items give two lines. An empty list clears the text.
        products.text = items.joinToString("\n") { getString(R.string.processing_product, it.title, it.quantity) }
    }

    /**
     * Errors given as a resource id and errors given as text both end in showError, so either kind
     * closes the screen.
     */
    private fun errorObserver(messageRes: Int) {
        showError(getString(messageRes))
    }

    private fun userErrorObserver(message: String) {
        showError(message)
    }

    // Nothing was placed: closing the dialog ends the screen without OK, back on the checkout.
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .show()
    }
}
