/*
 * Shows either the account screen or the authentication screen inside containerView, choosing by
 * the logged-in flag from an activity-scoped AccountViewModel. Once the account screen's
 * transaction commits, it tells the host through AccountListener. onAttach sets the listener
 * before onViewCreated wires the view model and its observer.
 */
package co.belvirex.app.account.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.account.R
import co.belvirex.app.account.modules.myAccount.MyAccountFragment
import co.belvirex.app.account.modules.userauthentication.UserAuthenticationFragment
import co.belvirex.app.account.utils.listeners.AccountListener
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setupObserver

class AccountFragment : BaseFragment() {

    private var viewModel: AccountViewModel? = null

    private var listener: AccountListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container.inflate(R.layout.fragment_account)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The model is scoped to the activity, so other fragments of that activity share it. A
        // host that is not an AppCompatActivity leaves it null, and no observer is set up.
        viewModel = (activity as? AppCompatActivity)?.let {
            ViewModelProviders.of(it).get(AccountViewModel::class.java)
        }

        viewModel?.onCreated()

        setupObservers()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Stays null if the host does not implement AccountListener, so onShowAccount is then
        // skipped.
        listener = context as? AccountListener
    }

    private fun setupObservers() {
        viewModel?.let { viewModel ->
            setupObserver(
                viewModel.isLoggedLiveData to ::isLoggedObserver
            )
        }
    }

    //region Observers

    private fun isLoggedObserver(isLogged: Boolean) {

        // Every emission builds a new child, so repeated values still replace the current one.
        val fragment: BaseFragment = if (isLogged) MyAccountFragment() else UserAuthenticationFragment.newInstance(false)

        childFragmentManager.beginTransaction()
            .replace(R.id.containerView, fragment)
            .runOnCommit {
                if (isLogged) {
                    listener?.onShowAccount()
                }
            }.commit()
    }

    //endregion
}
