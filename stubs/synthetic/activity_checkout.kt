// Stand-in for the Kotlin Android Extensions' synthetic views of res/layout/activity_checkout.xml (CheckoutActivity's imports).
package kotlinx.android.synthetic.main.activity_checkout

import android.app.Activity
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.R

/**
 * Searches on every call; the plugin cached the view.
 */
val Activity.checkoutRecyclerView: RecyclerView get() = findViewById(R.id.checkoutRecyclerView)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.submitOrder: Button get() = findViewById(R.id.submitOrder)
