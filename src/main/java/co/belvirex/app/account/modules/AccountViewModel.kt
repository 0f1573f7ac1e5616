/*
 * Drives the account screen's login, sign-up and password-reset flows, and exposes the results as
 * LiveData and one-shot events for the view to observe. Input is checked first, and any validation
 * error is turned into a dialog posted on errorLiveData. On a valid submission a Credential is
 * built and the user repository is called. A successful authentication saves the credential,
 * refreshes the login state, fetches the cart and may dismiss the screen. A failed one asks the
 * view to delete the credential and shows an error dialog. The view should call onCreate before
 * onCreated, because onCreate is the only place that enables dismissing the screen after login.
 */
package co.belvirex.app.account.modules

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.account.R

import co.belvirex.app.account.utils.ValidationHelper
import co.belvirex.app.account.utils.ValidationHelperInterface
import co.belvirex.app.account.utils.enums.AuthenticationErrorsType
import co.belvirex.app.account.utils.poko.AuthenticationDialogData
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.BelvirexConfigurationInterface
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.cart.CartRepositoryInterface
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.user.UserRepositoryInterface
import co.belvirex.app.utils.repositories.wishlist.WishListRepository
import co.belvirex.app.utils.repositories.wishlist.WishListRepositoryInterface

import com.google.android.gms.auth.api.credentials.Credential

class AccountViewModel(
    private val wishListRepository: WishListRepositoryInterface = WishListRepository,
    private val validationHelper: ValidationHelperInterface = ValidationHelper,
    private val cartRepository: CartRepositoryInterface = CartRepository,
    private val userRepository: UserRepositoryInterface = UserRepository,
    belvirexConfiguration: BelvirexConfigurationInterface = BelvirexConfiguration): ViewModel() {

    /**
     * Stays false until onCreate runs. While it is false, a successful login updates the state but
     * never emits a dismiss event.
     */
    private var dismissOnFinish: Boolean = false
    /**
     * When this is non-null, a successful login dismisses the screen through
     * dismissLoginWithPaymentLiveEvent and carries this value along.
     */
    private var paymentType: PaymentType? = null

    // Live Data
    var isLoggedLiveData = MutableLiveData<Boolean>()
    var loadingLiveData = MutableLiveData<Boolean>()
    var errorLiveData = MutableLiveData<AuthenticationDialogData>()
    var isSignUpLiveData = MutableLiveData<Boolean>()

    // Single Live Event
    var checkSmartLockSingleEvent = SingleLiveEvent<Unit>()
    val favoritesClickedSingleEvent = SingleLiveEvent<Unit>()
    val showLoginSingleEvent = SingleLiveEvent<Unit>()
    val hideKeyboardSingleEvent = SingleLiveEvent<Unit>()
    val saveCredentialSingleEvent = SingleLiveEvent<Credential>()
    val deleteCredentialSingleEvent = SingleLiveEvent<Credential>()
    val dismissLoginWithPaymentLiveEvent = SingleLiveEvent<PaymentType>()
    val dismissLoginLiveEvent = SingleLiveEvent<Unit>()
    var appLogoLiveData = MutableLiveData<String>()
    val emailSentDialogLiveEvent = SingleLiveEvent<AuthenticationDialogData>()

    /**
     * postValue delivers on the main thread later, so observers see these starting values on their
     * next dispatch. The logo is posted only if both the app configuration and its mainLogo are
     * non-null.
     */
    init {
        loadingLiveData.postValue(false)
        errorLiveData.postValue(null)
        belvirexConfiguration.app?.mainLogo?.let {
            appLogoLiveData.postValue(it)
        }
    }

    /**
     * Uses setValue, so the sign-up mode is set at once and this must run on the main thread. A
     * null showSignUp is stored as null.
     */
    fun onCreate(paymentType: PaymentType? = null, showSignUp: Boolean? = false) {
        dismissOnFinish = true
        this.paymentType = paymentType
        isSignUpLiveData.value = showSignUp
    }

    /**
     * Clears any leftover error and checks the session. When no user is logged in, this also fires
     * the Smart Lock check event.
     */
    fun onCreated() {
        errorLiveData.postValue(null)
        checkSession()
    }

    /**
     * A null mode counts as false, so the first swap from an unset state switches to sign-up.
     */
    fun onSwapClicked() {
        isSignUpLiveData.apply {
            postValue(!(value ?: false))
        }
    }

    /**
     * First create the customer and then log in.
     */
    fun signupClicked(firstName: String,
                      lastName: String,
                      email: String,
                      password: String) {
        // The keyboard is hidden before validation, so it closes even when the input is rejected.
        hideKeyboardSingleEvent.call()
        if (!isValidSignUpFields(email = email, password = password, firstName = firstName, lastName = lastName)) return
        // If building the Credential throws, the method returns without showing loading or an
        // error.
        val credential = try {
            Credential.Builder(email).setPassword(password).build()
        } catch (e: Exception) {
            return
        }
        createUser(firstName, lastName, email, password, credential)
    }

    // Login with smart lock
    fun onLoginClicked(credential: Credential) {
        hideKeyboardSingleEvent.call()
        // A Smart Lock credential skips field validation, and a null password is sent as an empty
        // string.
        logInUser(credential.id, credential.password.orEmpty(), credential)
    }

    // Regular Login
    fun onLoginClicked(email: String, password: String) {
        hideKeyboardSingleEvent.call()
        if (!isValidLoginFields(email = email, password = password)) return
        val credential = try {
            Credential.Builder(email).setPassword(password).build()
        } catch (e: Exception) {
            return
        }
        logInUser(email, password, credential)
    }

    fun onSendResetPasswordLinkClicked(email: String) {
        hideKeyboardSingleEvent.call()
        if (!isValidEmail(email = email)) return
        // No loading indicator is shown here. Both callbacks use setValue, so they must arrive on
        // the main thread.
        userRepository.resetUserPassword(email = email, success =  {
            emailSentDialogLiveEvent.value =
                AuthenticationDialogData.GeneralDialogData(
                    R.string.success, R.string.accounts_password_email_sent)
        }, failure =  {
            errorLiveData.value = getAuthenticationErrors(AuthenticationErrorsType.CHANGE_PASSWORD, it)
        })
    }

    fun showUserNotLogged() {
        isLoggedLiveData.postValue(false)
    }

    /**
     * Clears stored preferences, marks the user logged out and clears the wishlist data. The cart
     * repository is left untouched.
     */
    fun logout() {
        PreferencesHelper.logout()
        isLoggedLiveData.postValue(false)
        wishListRepository.clearData()
    }

    fun viewAllFavoritesClicked() {
        favoritesClickedSingleEvent.call()
    }

    private fun isValidLoginFields(email: String, password: String): Boolean =
        isValidFields({ validationHelper.validateUserFields(email = email, password = password) }, AuthenticationErrorsType.SIGN_IN)

    private fun isValidSignUpFields(email: String, password: String, firstName: String, lastName: String): Boolean =
        isValidFields({ validationHelper.validateUserFields(email = email, password = password, firstName = firstName, lastName = lastName) },
            AuthenticationErrorsType.SIGN_UP)

    /**
     * The validator returns the string resource of the error message, or null when the input is
     * valid. For example, an error resource with errorType SIGN_IN becomes a GeneralDialogData
     * titled error_signing_in.
     */
    private fun isValidFields(validationAction: () -> Int?, errorType: AuthenticationErrorsType): Boolean {
        val error = validationAction()
        error?.let { errorLiveData.postValue(getAuthenticationErrors(errorType, error)) }
        return error == null
    }

    /**
     * Password-reset validation uses CHANGE_PASSWORD, so its error dialogs carry the plain error
     * title.
     */
    private fun isValidEmail(email: String): Boolean =
        isValidFields({ validationHelper.validateUserFields(email = email) }, AuthenticationErrorsType.CHANGE_PASSWORD)

    /**
     * Posts the current login state. When no user is logged in, it asks the view to try a Smart
     * Lock credential.
     */
    private fun checkSession() {
        val isUserLoggedIn = UserRepository.isUserLoggedIn()
        isLoggedLiveData.postValue(isUserLoggedIn)
        if (!isUserLoggedIn) checkSmartLockSingleEvent.call()
    }

    private fun logInUser(email: String, password: String, credential: Credential) {
        showLoading()
        authenticateUser(email, password, credential, AuthenticationErrorsType.SIGN_IN)
    }

    /**
     * Sign-up has two steps: create the customer, then log in with the same email and password.
     * Errors from either step carry the SIGN_UP title.
     */
    private fun createUser(firstName: String,
                           lastName: String,
                           email: String,
                           password: String,
                           credential: Credential) {
        showLoading()
        userRepository.createCustomer(firstName = firstName,
            lastName = lastName,
            email = email,
            password = password,
            success = {
                authenticateUser(email = email, password = password, credential = credential, errorType = AuthenticationErrorsType.SIGN_UP)
            },
            failure = {
                accessFailure(it, AuthenticationErrorsType.SIGN_UP)
            }
        )
    }

    private fun authenticateUser(email: String, password: String, credential: Credential, errorType: AuthenticationErrorsType) {
        // On success the order is analytics, then the session and dismiss handling, then the cart
        // fetch.
        userRepository.authenticateUser(email = email, password = password, success = {
            AnalyticsHelper.logSignInSignUp()
            onUserTokenReceived(credential)
            cartRepository.fetchCart()
        }, failure = { error ->
            authenticationFailure(credential = credential, exception = error, errorType = errorType)
        })
    }

    private fun onUserTokenReceived(credential: Credential) {
        // setValue requires the main thread. checkSession then posts isLogged true, which keeps
        // the Smart Lock check from firing.
        saveCredentialSingleEvent.value = credential
        checkSession()
        hideLoading()
        if (dismissOnFinish) {
            // For example, after onCreate(paymentType = p), a successful login posts p on the
            // payment dismiss event. Without a payment type, the plain dismiss event fires
            // instead.
            this.paymentType?.let { dismissLoginWithPaymentLiveEvent.postValue(it) } ?: run {
                dismissLoginLiveEvent.call()
            }
        }
    }

    private fun authenticationFailure(credential: Credential, exception: Exception, errorType: AuthenticationErrorsType) {
        deleteCredentialSingleEvent.value = credential
        accessFailure(exception, errorType)
    }

    /**
     * The dialog message is chosen as follows. A UserException with a non-null message shows that
     * text as an ApiErrorDialogData. Without a message it falls back to its messageRes, then to
     * error_on_account_process. Any other exception always gets error_on_account_process. Loading
     * is hidden in every case.
     */
    private fun accessFailure(exception: Exception, errorType: AuthenticationErrorsType) {
        errorLiveData.value = if (exception is UserException) {
            exception.message?.let { getAuthenticationErrors(errorType, it) }
                ?: getAuthenticationErrors(errorType, exception.messageRes ?: R.string.error_on_account_process)
        } else {
            getAuthenticationErrors(errorType, R.string.error_on_account_process)
        }
        hideLoading()
    }

    private fun getErrorTitle(errorType: AuthenticationErrorsType): Int {
        // This when is an exhaustive expression over the enum, so adding an error type will not
        // compile until it is given a title here.
        return when (errorType) {
            AuthenticationErrorsType.SIGN_UP -> R.string.error_signing_up
            AuthenticationErrorsType.SIGN_IN -> R.string.error_signing_in
            AuthenticationErrorsType.CHANGE_PASSWORD -> R.string.error
        }
    }

    /**
     * The Int overload wraps a string resource in a GeneralDialogData. The String overload below
     * wraps raw text from the API in an ApiErrorDialogData. Both use the same title for the error
     * type.
     */
    private fun getAuthenticationErrors(errorType: AuthenticationErrorsType, messageRes: Int): AuthenticationDialogData {
        return AuthenticationDialogData.GeneralDialogData(getErrorTitle(errorType), messageRes)
    }

    private fun getAuthenticationErrors(errorType: AuthenticationErrorsType, message: String): AuthenticationDialogData {
        return AuthenticationDialogData.ApiErrorDialogData(getErrorTitle(errorType), message)
    }

    private fun hideLoading() {
        loadingLiveData.postValue(false)
    }

    /**
     * Set by both login and sign-up. It is cleared only after a successful token or in
     * accessFailure.
     */
    private fun showLoading() {
        loadingLiveData.postValue(true)
    }
}
