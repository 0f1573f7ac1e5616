package co.belvirex.app.main

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import co.belvirex.app.account.modules.AccountFragment
import co.belvirex.app.account.utils.listeners.AccountListener
import co.belvirex.app.main.dashboard.DashboardFragment
import co.belvirex.app.modules.base.BaseToolbarActivity

/**
 * The launcher: the dashboard, with the account one toolbar action away. The account screen goes
 * on the back stack, so Back returns to the dashboard and its title.
 */
class MainActivity : BaseToolbarActivity(), AccountListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The title is reset whenever the back stack empties, so it covers Back and any other pop
        // alike.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) supportActionBar?.setTitle(R.string.app_name)
        }

        // The dashboard is added only on first creation. After a recreation the fragment manager
        // restores the shown fragment, and another replace would throw that one away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.containerView, DashboardFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than the account are left to the superclass.
        if (item.itemId != R.id.actionAccount) return super.onOptionsItemSelected(item)
        // Already showing the account: nothing to add.
        if (supportFragmentManager.backStackEntryCount == 0) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.containerView, AccountFragment())
                .addToBackStack(null)
                .commit()
        }
        // This returns true even when nothing was added, so the tap always counts as handled.
        return true
    }

    /**
     * This is the only place the account title is set. Only the back stack listener sets it back
     * to the app name.
     */
    override fun onShowAccount() {
        supportActionBar?.setTitle(R.string.account)
    }
}
