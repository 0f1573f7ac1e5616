/*
 * Puts the sign-in form fragment in a toolbar screen and closes when the activity's
 * AccountViewModel fires either of its two dismiss events. The payment type read from the
 * launching intent goes into the view model before the observers are set up. The with-payment
 * event writes it back into the result under the same key.
 */
package co.belvirex.app.account.modules.userauthentication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.account.R
import co.belvirex.app.account.modules.AccountViewModel
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupSingleEventObserver
import co.belvirex.app.utils.extensions.setupToolbar

/**
 * Sign-in opened from another screen (checkout): it ends with RESULT_OK once the customer is
 * signed in, handing back the payment type it was given so the caller can go on with it.
 */
class UserAuthenticationActivity : BaseToolbarActivity() {

    private val viewModel: AccountViewModel by lazy {
        ViewModelProviders.of(this).get(AccountViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_authentication)
        setupToolbar(findViewById(R.id.toolbar))
        setTitle(R.string.sign_in)

        // `as? PaymentType` gives null when the extra is absent or of another type, and the view
        // model then receives null.
        viewModel.onCreate(intent.getSerializableExtra(PAYMENT_TYPE) as? PaymentType)
        viewModel.onCreated()

        setupObserver(viewModel.dismissLoginWithPaymentLiveEvent to ::dismissWithPayment)
        setupSingleEventObserver(viewModel.dismissLoginLiveEvent to ::dismiss)

        // Only on first creation: after a configuration change the fragment manager restores the
        // form it already holds, and another replace would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.containerView, UserAuthenticationFragment.newInstance(false))
                .commit()
        }
    }

    private fun dismissWithPayment(paymentType: PaymentType) {
        setResult(Activity.RESULT_OK, Intent().putExtra(PAYMENT_TYPE, paymentType))
        finish()
    }

    private fun dismiss() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /**
         * One key serves both for reading the incoming extra and for writing the result, so the
         * caller reads the payment type back under "paymentType".
         */
        private const val PAYMENT_TYPE = "paymentType"
    }
}
