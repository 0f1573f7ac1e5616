/*
 * Loads the customer, wishlist products and recently viewed items for the account screen through
 * repositories, and exposes each result, its empty-state flag and a progress flag as LiveData. A
 * shared counter of pending requests drives the progress flag: each fetch raises it before calling
 * its repository and lowers it in both its success and failure callbacks. The menu options are
 * fixed once at construction from feature checks. Menu and product clicks are turned into
 * SingleLiveEvent calls for the screen to react to. onResume refreshes the favorites and recently
 * viewed lists each time it is called.
 */
package co.belvirex.app.account.modules.myAccount

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.account.utils.enums.AccountMenuOption
import co.belvirex.app.account.utils.enums.AccountMenuOption.ORDERS
import co.belvirex.app.account.utils.enums.AccountMenuOption.REFER_FRIEND
import co.belvirex.app.account.utils.enums.AccountMenuOption.SUBSCRIPTIONS
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.dataSources.referfriend.ReferFriendDataSource
import co.belvirex.app.utils.dataSources.referfriend.TalkableDataSource
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.listeners.ItemsClickListener
import co.belvirex.app.utils.pokos.ProductWithVariantId
import co.belvirex.app.utils.repositories.recentlyviewed.RecentlyViewedRepository
import co.belvirex.app.utils.repositories.recentlyviewed.RecentlyViewedRepositoryInterface
import co.belvirex.app.utils.repositories.recharge.RechargeRepository
import co.belvirex.app.utils.repositories.recharge.RechargeRepositoryInterface
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.user.UserRepositoryInterface
import co.belvirex.app.utils.repositories.wishlist.WishListRepository
import co.belvirex.app.utils.repositories.wishlist.WishListRepositoryInterface
import com.shopify.buy3.Storefront

/**
 * view model for the my account screen
 */
class MyAccountViewModel(
    private var userRepository: UserRepositoryInterface = UserRepository,
    private val wishListRepository: WishListRepositoryInterface = WishListRepository,
    private val recentlyViewedRepository: RecentlyViewedRepositoryInterface = RecentlyViewedRepository,
    referFriendDataSource: ReferFriendDataSource = TalkableDataSource,
    rechargeRepository: RechargeRepositoryInterface = RechargeRepository
) : ViewModel(), ItemsClickListener {

    // number of running requests; the progress indicator shows while any is pending
    private var itemsLoadingCount = 0
        set(value) {
            // Every assignment reposts the progress flag. For example, with two requests running
            // the count is 2; the first completion drops it to 1 and the indicator stays, and the
            // second drops it to 0 and hides it.
            field = value
            if (value > 0) {
                showLoading()
            } else {
                hideLoading()
            }
        }

    val showProductDetailsEvent = SingleLiveEvent<Storefront.Product>()
    val favoriteItemsLiveData = MutableLiveData<List<Storefront.Product>>()
    val recentlyViewedItemsLiveData = MutableLiveData<List<ProductWithVariantId>>()
    var customerLiveData: MutableLiveData<Storefront.Customer> = MutableLiveData()
    val isFavoritesVisibleLiveData = MutableLiveData<Boolean>()
    var progressLiveData = MutableLiveData<Boolean>()
    val showEmptyFavoritesView = MutableLiveData<Boolean>()
    val showEmptyRecentlyViewedView = MutableLiveData<Boolean>()

    // Account menu
    val accountMenuOptionsLiveData = MutableLiveData<List<AccountMenuOption>>()
    val showMyOrders = SingleLiveEvent<Unit>()
    val showReferFriendView = SingleLiveEvent<Unit>()

    val showMySubscriptions = SingleLiveEvent<Unit>()

    init {
        // ORDERS is always first, and the optional entries are appended in a fixed order, so with
        // both features enabled the list is [ORDERS, REFER_FRIEND, SUBSCRIPTIONS].
        val menuOptions: MutableList<AccountMenuOption> = mutableListOf(ORDERS)
        if (referFriendDataSource.isEnabled()) {
            menuOptions.add(REFER_FRIEND)
        }
        if (rechargeRepository.isEnabled()) {
            menuOptions.add(SUBSCRIPTIONS)
        }
        // postValue is used here as elsewhere, so the list reaches observers later on the main
        // thread rather than synchronously during construction.
        accountMenuOptionsLiveData.postValue(menuOptions)
    }

    fun getUserInfo() {
        // The count is raised before the request so the indicator shows at once. Both callbacks
        // lower it, so a failed request does not leave the indicator on; on failure
        // customerLiveData keeps its previous value.
        itemsLoadingCount++
        userRepository.getUser({
            customerLiveData.postValue(it)
            itemsLoadingCount--
        }, {
            itemsLoadingCount--
        })
    }

    fun onResume() {
        //to hide and show favorites list in screen
        val isWishListEnabled = wishListRepository.isWishListEnabled()
        // The visibility is reposted on every resume, so a change in the wishlist setting is
        // picked up when the screen returns.
        isFavoritesVisibleLiveData.postValue(isWishListEnabled)

        //if feature is enabled then get the products
        fetchWishList()
        fetchRecentlyViewedList()
    }

    fun onAccountMenuOptionClicked(accountMenuOption: AccountMenuOption) {
        // Any other enum value falls through to the empty else branch and triggers nothing.
        when (accountMenuOption) {
            ORDERS -> showMyOrders.call()
            REFER_FRIEND -> showReferFriendView.call()
            SUBSCRIPTIONS -> showMySubscriptions.call()
            else -> {}
        }
    }

    private fun fetchWishList() {
        val isWishListEnabled = wishListRepository.isWishListEnabled()

        // When the wishlist is disabled, no request is made and the loading count is left
        // unchanged; only the empty state is shown.
        if (!isWishListEnabled) {
            showEmptyFavoritesView()
            return
        }

        itemsLoadingCount++
        wishListRepository.getWishlistProducts(
            0,
            { wishlist, _ ->
                if (wishlist.isEmpty()) {
                    showEmptyFavoritesView()
                } else {
                    hideEmptyFavoritesView()
                    favoriteItemsLiveData.postValue(wishlist)
                }
                itemsLoadingCount--
            },
            {
                // A failed wishlist request is treated like an empty one and shows the empty
                // favorites view.
                itemsLoadingCount--
                showEmptyFavoritesView()
            }
        )
    }

    private fun fetchRecentlyViewedList() {
        itemsLoadingCount++
        recentlyViewedRepository.getItems(
            {
                // An empty list shows the empty view without clearing the previously posted items.
                if (it.isEmpty()) {
                    showEmptyRecentlyViewedView()
                } else {
                    hideEmptyRecentlyViewedView()
                    recentlyViewedItemsLiveData.postValue(it)
                }
                itemsLoadingCount--
            },
            {
                // On failure only the count is lowered, so the empty recently viewed flag keeps
                // whatever value it last had.
                itemsLoadingCount--
            },
        )
    }

    private fun showLoading() {
        progressLiveData.postValue(true)
    }

    private fun hideLoading() {
        progressLiveData.postValue(false)
    }

    private fun showEmptyFavoritesView() {
        showEmptyFavoritesView.postValue(true)
    }

    override fun onProductClicked(
        product: Storefront.Product,
        collectionId: String?,
        isFromPlusSizeCollection: Boolean
    ) {
        // Unlike the rest of this class, this assigns value directly instead of posting, so it
        // must be called on the main thread. The collection id and the plus-size flag are ignored.
        showProductDetailsEvent.value = product
    }

    private fun hideEmptyFavoritesView() {
        showEmptyFavoritesView.postValue(false)
    }

    private fun showEmptyRecentlyViewedView() {
        showEmptyRecentlyViewedView.postValue(true)
    }

    private fun hideEmptyRecentlyViewedView() {
        showEmptyRecentlyViewedView.postValue(false)
    }
}
