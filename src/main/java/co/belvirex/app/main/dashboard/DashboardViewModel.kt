/*
 * Feeds the dashboard. On creation it posts the configured multi-blocks and at most one prompt,
 * either to resume an unfinished checkout or to return to the cart, with the cart's product
 * images. The screen calls setScreenLayout to learn whether the tabs scroll. The prompt's button
 * leads to abandonedCheckoutClicked or abandonedCartClicked, which post the events that open
 * checkout or the cart.
 */
package co.belvirex.app.main.dashboard

import android.content.res.Configuration
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.R
import co.belvirex.app.models.settings.MultiBlock
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.pokos.AbandonedDialogData
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.cart.CartRepositoryInterface
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepositoryInterface

/**
 * The defaults are the app's singleton repositories; other implementations can be passed in
 * instead.
 */
class DashboardViewModel(
    private val checkoutRepository: CheckoutRepositoryInterface = CheckoutRepository,
    private val cartRepository: CartRepositoryInterface = CartRepository
) : ViewModel() {

    val multiBlocksLiveData = MutableLiveData<List<MultiBlock>>()
    val isScrollableModeLiveEvent = SingleLiveEvent<Boolean>()
    val showAbandonedCheckoutLiveEvent = SingleLiveEvent<AbandonedDialogData>()
    val showAbandonedCartLiveEvent = SingleLiveEvent<AbandonedDialogData>()
    val showCheckoutLiveEvent = SingleLiveEvent<PaymentType>()
    val showCartLiveEvent = SingleLiveEvent<Unit>()

    /**
     * An unfinished checkout is offered first; the cart only when there is no checkout to resume.
     */
    init {
        multiBlocksLiveData.postValue(BelvirexConfiguration.multiBlocks)
        // Read once from the current value, so a cart with no value yet counts as empty. Items
        // without an image still add a null url.
        val imageUrls = cartRepository.productsLiveData.value.orEmpty().map { it.imageUrl }
        // A stored checkout id is enough for the checkout prompt even when the cart is empty; its
        // image row is then empty.
        if (checkoutRepository.checkoutId != null) {
            showAbandonedCheckoutLiveEvent.postValue(AbandonedDialogData(R.string.abandoned_checkout_title,
                R.string.abandoned_checkout_message, R.string.abandoned_checkout_button, imageUrls))
        } else if (imageUrls.isNotEmpty()) {
            showAbandonedCartLiveEvent.postValue(AbandonedDialogData(R.string.abandoned_cart_title,
                R.string.abandoned_cart_message, R.string.abandoned_cart_button, imageUrls))
        }
    }

    /**
     * Tabs scroll on small and normal screens once there are more than three of them.
     */
    fun setScreenLayout(screenLayout: Int?) {
        // The mask keeps only the size bits. A null layout becomes 0, the undefined size, which
        // does not count as small. For example, a normal screen with five multi-blocks scrolls,
        // while a large screen with five, or a normal screen with three, does not.
        val size = (screenLayout ?: 0) and Configuration.SCREENLAYOUT_SIZE_MASK
        val isSmallScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL
        isScrollableModeLiveEvent.postValue(isSmallScreen && BelvirexConfiguration.multiBlocks.size > 3)
    }

    fun abandonedCheckoutClicked() {
        // With no stored payment type, the checkout resumes as a card payment.
        showCheckoutLiveEvent.postValue(checkoutRepository.paymentType ?: PaymentType.CREDIT_CARD)
    }

    fun abandonedCartClicked() {
        showCartLiveEvent.postValue(Unit)
    }
}
