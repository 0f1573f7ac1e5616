/*
 * Shows the dashboard as a pager of blocks and reacts to view-model events by opening dialogs or
 * starting the checkout and cart screens. onViewCreated builds the pager and adapter first, then
 * subscribes the observers, so the block observer always has an adapter to fill. The view model
 * holds the data: it receives the screen layout, emits the block list and tab mode, and is called
 * back when a dialog is clicked. The tab strip is shown and linked to the pager only when more
 * than one block arrives.
 */
package co.belvirex.app.main.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.main.R
import co.belvirex.app.models.settings.MultiBlock
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.enums.AddressableActivities
import co.belvirex.app.utils.enums.PaymentType
import co.belvirex.app.utils.extensions.abandonedDialog
import co.belvirex.app.utils.extensions.asColor
import co.belvirex.app.utils.extensions.asTransparentColor
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupSingleEventObserver
import co.belvirex.app.utils.extensions.visible
import co.belvirex.app.utils.pokos.AbandonedDialogData
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_dashboard.*

class DashboardFragment : BaseFragment() {

    // Created on first use and scoped to this fragment, so the same instance is returned for the
    // fragment's lifetime.
    private val viewModel: DashboardViewModel by lazy {
        ViewModelProviders.of(this).get(DashboardViewModel::class.java)
    }

    // Keeps one page on each side of the current one alive; pages further away are left to the
    // state adapter to destroy and restore.
    private val defaultOffscreenPageLimit = 1
    private var adapter : DashboardPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return container.inflate(R.layout.fragment_dashboard)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        viewPager.offscreenPageLimit = defaultOffscreenPageLimit
        adapter = DashboardPagerAdapter(childFragmentManager)
        viewPager.adapter = adapter

        // The value is null when the fragment has no context, and the view model receives it as it
        // is.
        viewModel.setScreenLayout(context?.resources?.configuration?.screenLayout)
    }

    private fun registerObservers() {

        setupObserver(viewModel.multiBlocksLiveData to ::multiBlocksObserver)
        setupObserver(viewModel.isScrollableModeLiveEvent to ::tabModeObserver)
        setupObserver(viewModel.showAbandonedCheckoutLiveEvent to ::abandonedCheckoutObserver)
        setupObserver(viewModel.showAbandonedCartLiveEvent to ::abandonedCartObserver)
        setupObserver(viewModel.showCheckoutLiveEvent to ::checkoutObserver)

        setupSingleEventObserver(viewModel.showCartLiveEvent to ::cartObserver)
    }

    private fun multiBlocksObserver(multiBlocks: List<MultiBlock>) {
        adapter?.multiBlocks = multiBlocks
        // With a single block the tab strip is neither made visible nor linked, so the pager shows
        // that one page without tabs.
        if (multiBlocks.size > 1) {
            tabLayout.visible()
            tabLayout.setupWithViewPager(viewPager)
            // Unselected tab text uses color2 passed through asTransparentColor with "70", while
            // selected text and the indicator use color2 as given; if color2 is null or either
            // conversion returns null, the default tab colours stay.
            BelvirexConfiguration.color2?.asTransparentColor("70")?.let { unselectedColor ->
                BelvirexConfiguration.color2?.asColor?.let { selectedColor ->
                    tabLayout.setTabTextColors(unselectedColor, selectedColor)
                    tabLayout.setSelectedTabIndicatorColor(selectedColor)
                }
            }
        }
    }

    private fun tabModeObserver(isScrollableMode: Boolean) {
        // Only switches to scrollable mode; a false value leaves the current tab mode unchanged.
        if (isScrollableMode) {
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
    }

    private fun abandonedCheckoutObserver(data: AbandonedDialogData) {
        // The click is handed back to the view model, so the fragment only shows the dialog and
        // takes no action itself.
        activity?.abandonedDialog(data) { viewModel.abandonedCheckoutClicked() }
    }

    private fun abandonedCartObserver(data: AbandonedDialogData) {
        activity?.abandonedDialog(data) { viewModel.abandonedCartClicked() }
    }

    private fun checkoutObserver(paymentType: PaymentType) {
        val intent = AddressableActivities.CHECKOUT_ACTIVITY.getIntentFor(packageName)
        // The checkout screen receives the payment type as an extra under the key "paymentType".
        intent.putExtra("paymentType", paymentType)
        startActivity(intent)
    }

    private fun cartObserver() {
        startActivity(AddressableActivities.CART_ACTIVITY.getIntentFor(packageName))
    }
}
