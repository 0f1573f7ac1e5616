/*
 * Names the ways a menu entry's content can be presented, and maps a MenuDestination to the
 * fragment that shows it. getFragment builds a new fragment on each call. It wires the cart and
 * store locator listeners only into the two fragments that take them. getFragmentType is separate:
 * it singles out only SIDE_MENU and MY_ACCOUNT and leaves every other destination as DEFAULT.
 */
package co.belvirex.app.main.utils.enums

import co.belvirex.app.account.modules.AccountFragment
import co.belvirex.app.cart.modules.cart.CartFragment
import co.belvirex.app.cart.utils.listeners.CartListener
import co.belvirex.app.collectionlist.CollectionListFragment
import co.belvirex.app.favorite.FavoriteFragment
import co.belvirex.app.main.dashboard.DashboardFragment
import co.belvirex.app.main.utils.MenuDestination
import co.belvirex.app.main.utils.MenuDestination.*
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.notifications.modules.NotificationsFragment
import co.belvirex.app.order.MyOrdersFragment
import co.belvirex.app.storeLocator.modules.StoreLocatorFragment
import co.belvirex.app.storeLocator.utils.listeners.StoreLocatorListener

enum class ViewType {
    FRAGMENT,
    WEBVIEW,
    KUSTOMER,
    INSTALL,
    COLLECTION;

    companion object {

        fun getFragmentType(menuDestination: MenuDestination): FragmentType = when (menuDestination) {
            SIDE_MENU -> FragmentType.DASHBOARD
            MY_ACCOUNT -> FragmentType.ACCOUNT
            else -> FragmentType.DEFAULT
        }

        /**
         * Returns null for any destination not listed, such as INSTALL, so callers must handle
         * null. Both listeners are required even when the destination uses neither of them.
         */
        fun getFragment(
            menuDestination: MenuDestination,
            cartListener: CartListener,
            storeListener: StoreLocatorListener
        ): BaseFragment? {
            return when (menuDestination) {
                COLLECTIONS -> CollectionListFragment()
                SIDE_MENU -> DashboardFragment()
                // The listener is set inside apply, so it is already in place when the fragment is
                // returned to the caller.
                CART ->
                    CartFragment().apply {
                        listener = cartListener
                    }

                ORDERS -> MyOrdersFragment()
                MY_ACCOUNT ->
                    AccountFragment()

                WISH_LIST -> FavoriteFragment()
                LOCATIONS ->
                    StoreLocatorFragment().apply {
                        listener = storeListener
                        fromLeftMenu = true
                    }

                NOTIFICATIONS -> NotificationsFragment()
                else -> null
            }
        }
    }
}
