package co.belvirex.app.account.modules.myAccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProviders
import co.belvirex.app.account.R
import co.belvirex.app.account.modules.AccountViewModel
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.utils.extensions.inflate
import co.belvirex.app.utils.extensions.setSafeOnClickListener

/**
 * The signed-in screen. Logging out flips the shared view model's session state, and the
 * hosting AccountFragment swaps the sign-in form back in.
 */
class MyAccountFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        container.inflate(R.layout.fragment_my_account)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.logout).setSafeOnClickListener {
            // The view model comes from the activity, not this fragment, so logging out changes
            // the session state the hosting screen watches. A fragment-scoped one would log out
            // unseen.
            ViewModelProviders.of(requireActivity()).get(AccountViewModel::class.java).logout()
        }
    }
}
