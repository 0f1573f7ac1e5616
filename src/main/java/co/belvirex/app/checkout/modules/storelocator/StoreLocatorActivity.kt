/*
 * Builds a plain list from the configured pickup stores, one row per store with its name over its
 * address. The tapped position indexes the same list, so rows and stores must keep one order.
 */
package co.belvirex.app.checkout.modules.storelocator

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.belvirex.app.checkout.R
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository

// The settings' pickup stores; a tap keeps that store for the checkout and ends with RESULT_OK.
class StoreLocatorActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_locator)
        setupToolbar(findViewById(R.id.toolbar))

        // Read once, so the adapter's rows and stores[position] come from one list. With no stores
        // configured, the list is empty.
        val stores = BelvirexConfiguration.pickupStores
        findViewById<ListView>(R.id.storeList).apply {
            adapter = ArrayAdapter(this@StoreLocatorActivity, android.R.layout.simple_list_item_1,
                stores.map { "${it.name}\n${it.address}" })
            setOnItemClickListener { _, _, position, _ ->
                CheckoutRepository.selectedStore = stores[position]
                // Leaving by Up or Back sets no result, which the caller receives as
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
