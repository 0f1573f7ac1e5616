/*
 * Binds the sign-in and sign-up form, passes the typed text to the activity's AccountViewModel on
 * submit, swap and reset clicks, and draws whatever the view model publishes: mode, loading,
 * dialogs, logo and keyboard hiding. It also links the view model to Smart Lock. A check event
 * starts a credential request, and any credential returned is sent back as a login. Save and
 * delete events go straight to the credentials client. The views are lateinit and every observer
 * touches them, so observers are registered only after all the lookups.
 */
package co.belvirex.app.account.modules.userauthentication

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.account.R
import co.belvirex.app.account.modules.AccountViewModel
import co.belvirex.app.account.utils.poko.AuthenticationDialogData
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.extensions.gone
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setUrlWithOwner
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupSingleEventObserver
import co.belvirex.app.utils.extensions.visible
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.tasks.OnFailureListener

/**
 * The sign-in / sign-up form. Its view model belongs to the activity, so the form and the
 * account screen that replaces it share one session state.
 */
class UserAuthenticationFragment : BaseFragment() {

    /**
     * requireActivity() throws when the fragment is detached; the lazy delays that first access
     * until onViewCreated registers the observers.
     */
    private val viewModel: AccountViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(AccountViewModel::class.java)
    }

    // Smart Lock: Google Play services' credential store.
    private val credentialsClient: CredentialsClient by lazy { Credentials.getClient(requireActivity()) }

    private lateinit var logo: ImageView
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var submit: Button
    private lateinit var swap: Button
    private lateinit var forgotPassword: Button

    /**
     * Set only by showSignUpMode, and read by submit to choose signupClicked or onLoginClicked, so
     * it always matches the fields on screen.
     */
    private var isSignUp = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        container.inflate(R.layout.fragment_user_authentication)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logo = view.findViewById(R.id.logo)
        firstName = view.findViewById(R.id.firstName)
        lastName = view.findViewById(R.id.lastName)
        email = view.findViewById(R.id.email)
        password = view.findViewById(R.id.password)
        submit = view.findViewById(R.id.submit)
        swap = view.findViewById(R.id.swap)
        forgotPassword = view.findViewById(R.id.forgotPassword)

        // The mode given here holds until the view model has one of its own.
        showSignUpMode(requireArguments().getBoolean(SHOW_SIGN_UP))

        // In sign-in mode the name fields are hidden and not sent; only email and password go to
        // the view model.
        submit.setSafeOnClickListener {
            if (isSignUp) {
                viewModel.signupClicked(firstName.text.toString(), lastName.text.toString(),
                    email.text.toString(), password.text.toString())
            } else {
                viewModel.onLoginClicked(email.text.toString(), password.text.toString())
            }
        }
        swap.setSafeOnClickListener { viewModel.onSwapClicked() }
        // The reset link uses whatever email is typed at that moment, even an empty one; the
        // fragment does no check of its own.
        forgotPassword.setSafeOnClickListener { viewModel.onSendResetPasswordLinkClicked(email.text.toString()) }

        setupObserver(viewModel.isSignUpLiveData to ::showSignUpMode)
        setupObserver(viewModel.loadingLiveData to ::loadingObserver)
        // Both sources carry AuthenticationDialogData, so they share one renderer.
        setupObserver(viewModel.errorLiveData to ::showDialog, viewModel.emailSentDialogLiveEvent to ::showDialog)
        setupObserver(viewModel.appLogoLiveData to ::logoObserver)
        setupObserver(viewModel.saveCredentialSingleEvent to ::saveCredential,
            viewModel.deleteCredentialSingleEvent to ::deleteCredential)
        setupSingleEventObserver(viewModel.hideKeyboardSingleEvent to ::hideKeyboard,
            viewModel.checkSmartLockSingleEvent to ::requestCredential)
    }

    //region Observers

    private fun showSignUpMode(isSignUp: Boolean) {
        this.isSignUp = isSignUp
        if (isSignUp) {
            firstName.visible()
            lastName.visible()
            submit.setText(R.string.sign_up)
            swap.setText(R.string.swap_to_sign_in)
        } else {
            firstName.gone()
            lastName.gone()
            submit.setText(R.string.sign_in)
            swap.setText(R.string.swap_to_sign_up)
        }
    }

    /**
     * If the host is not a BaseToolbarActivity, changes in loading state have no visible effect.
     */
    private fun loadingObserver(isLoading: Boolean) {
        (activity as? BaseToolbarActivity)?.apply {
            if (isLoading) showLoadingDialog() else dismissLoadingDialog()
        }
    }

    private fun showDialog(data: AuthenticationDialogData) {
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(data.title)
            .setPositiveButton(android.R.string.ok, null)
        // The sealed class has exactly these two subclasses, so this covers every case: a string
        // id is resolved by the builder, and the shop's text is shown as given.
        when (data) {
            is AuthenticationDialogData.GeneralDialogData -> builder.setMessage(data.messageRes)
            is AuthenticationDialogData.ApiErrorDialogData -> builder.setMessage(data.message)
        }
        builder.show()
        // Shown once: the error is dropped so a form created later (after a log out) does not
        // show it again.
        viewModel.errorLiveData.value = null
    }

    private fun logoObserver(url: String) {
        // Glide.with(this) ties the load to this fragment's lifecycle, so a pending image request
        // is cleared when the fragment is destroyed.
        logo.setUrlWithOwner(Glide.with(this), url)
    }

    private fun hideKeyboard() {
        // The flag value 0 hides the keyboard unconditionally; requireView() throws if the
        // fragment's view is already gone.
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    /**
     * A saved credential signs the customer in at once. Without Play services, or with nothing
     * saved, the request fails and the form simply stays.
     */
    private fun requestCredential() {
        // Asks only for password-based credentials, which matches the email and password login
        // this form offers.
        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
        // A successful response with no credential does nothing; one with a credential logs in
        // without the customer typing anything.
        credentialsClient.request(request)
            .addOnSuccessListener { response -> response.credential?.let { viewModel.onLoginClicked(it) } }
            .addOnFailureListener(logFailure("request"))
    }

    /**
     * The view model chooses what to save; a failure here is only logged, and the sign-in has
     * already gone ahead.
     */
    private fun saveCredential(credential: Credential) {
        credentialsClient.save(credential).addOnFailureListener(logFailure("save"))
    }

    private fun deleteCredential(credential: Credential) {
        credentialsClient.delete(credential).addOnFailureListener(logFailure("delete"))
    }

    // A Smart Lock call that fails (no Play services, nothing saved) is only logged: the form works without it.
    private fun logFailure(call: String) = OnFailureListener { Log.w(SMART_LOCK, "$call: ${it.message}") }

    //endregion

    companion object {
        private const val SHOW_SIGN_UP = "showSignUp"
        private const val SMART_LOCK = "SmartLock"

        /**
         * The mode is kept in the arguments so it survives recreation; onViewCreated reads it back
         * through requireArguments().
         */
        fun newInstance(showSignUp: Boolean) = UserAuthenticationFragment().apply {
            arguments = Bundle().apply { putBoolean(SHOW_SIGN_UP, showSignUp) }
        }
    }
}
