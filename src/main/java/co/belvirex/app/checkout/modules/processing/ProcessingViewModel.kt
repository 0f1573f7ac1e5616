/*
 * Runs the last step of checkout and reports its outcome to an observing view. setup picks a path
 * from the amount due and the payment type, then calls the checkout repository. The repository
 * callbacks set COMPLETE, OUT_OF_STOCK or an error event. Every update uses postValue, so
 * callbacks may post from any thread.
 */
package co.belvirex.app.checkout.modules.processing

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.R
import co.belvirex.app.checkout.utils.enums.CheckoutState
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.isZero
import co.belvirex.app.utils.extensions.orFalse
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.pokos.OutOfStockError
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.cart.CartRepositoryInterface
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepositoryInterface

class ProcessingViewModel(
    private val checkoutRepository: CheckoutRepositoryInterface = CheckoutRepository,
    private val cartRepository: CartRepositoryInterface = CartRepository
) : ViewModel() {

    var errorLiveEvent = SingleLiveEvent<Int>()
    var userErrorLiveEvent = SingleLiveEvent<String>()
    var checkoutStateLiveData = MutableLiveData<CheckoutState>()
    var productsLiveData = MutableLiveData<List<CartItem>>()

    fun setup(paymentType: PaymentType?) {
        // A null checkout or amount counts as not zero through orFalse, so a zero amount wins over
        // any payment type.
        if (checkoutRepository.getCheckout()?.paymentDueV2?.amountAsDecimal?.isZero().orFalse()) {
            checkoutStateLiveData.postValue(CheckoutState.PROCESSING)
            completeFreeCheckout()
        } else if ((paymentType ?: PaymentType.CREDIT_CARD).isNativeCheckout()) {
            checkoutStateLiveData.postValue(CheckoutState.PROCESSING)
            completeNativeCheckout()
        } else {
            // Web payments skip PROCESSING and go straight to COMPLETE before the repository is
            // told.
            checkoutCompleted()
            checkoutRepository.webCheckoutCompleted()
        }
    }

    private fun completeNativeCheckout() {
        checkoutRepository.completeNativeCheckout(
            completionHandler = { checkoutCompleted() },
            errorHandler = { onFailedToCompleteCheckout(it) }
        )
    }

    private fun completeFreeCheckout() {
        checkoutRepository.completeFreeCheckout(
            completionHandler = { checkoutCompleted() },
            errorHandler = { onFailedToCompleteCheckout(it) }
        )
    }

    private fun checkoutCompleted() {
        // Copies whatever the cart repository holds when the callback fires, which may be null.
        productsLiveData.postValue(cartRepository.productsLiveData.value)
        checkoutStateLiveData.postValue(CheckoutState.COMPLETE)
    }

    private fun onFailedToCompleteCheckout(exception: Exception) {
        when (exception) {
            is OutOfStockError -> {
                // Shows the items named by the error instead of the cart.
                productsLiveData.postValue(exception.products)
                checkoutStateLiveData.postValue(CheckoutState.OUT_OF_STOCK)
            }
            is UserException -> {
                // A user error only sends its message and leaves the checkout state as it was.
                userErrorLiveEvent.postValue(exception.message)
            }
            else -> {
                // Every other exception becomes a generic string resource id.
                errorLiveEvent.postValue(R.string.generic_failure)
            }
        }
    }
}
