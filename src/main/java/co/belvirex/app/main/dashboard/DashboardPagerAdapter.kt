/*
 * Supplies the dashboard pager with one DashboardTabFragment per MultiBlock, titled with that
 * block's name. Replacing the list makes the pager rebuild its pages and titles.
 */
package co.belvirex.app.main.dashboard

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import co.belvirex.app.models.settings.MultiBlock

class DashboardPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * The setter calls notifyDataSetChanged so the page count and titles follow the new list.
     */
    var multiBlocks: List<MultiBlock> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItem(position: Int): DashboardTabFragment {
        // getOrNull passes a null name instead of throwing when the position is past the end of
        // the list.
        return DashboardTabFragment.newInstance(multiBlocks.getOrNull(position)?.name)
    }

    override fun getCount(): Int {
        return multiBlocks.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return multiBlocks.getOrNull(position)?.name
    }
}
