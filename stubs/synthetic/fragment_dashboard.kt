// Stand-in for the removed Kotlin Android Extensions: same package and property names as the
// synthetic accessors the old plugin generated for res/layout/fragment_dashboard.xml.
package kotlinx.android.synthetic.main.fragment_dashboard

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import co.belvirex.app.R
import com.google.android.material.tabs.TabLayout

/**
 * Throws without a view, where the plugin's accessor returned null.
 */
val Fragment.viewPager: ViewPager get() = requireView().findViewById(R.id.viewPager)
val Fragment.tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)
