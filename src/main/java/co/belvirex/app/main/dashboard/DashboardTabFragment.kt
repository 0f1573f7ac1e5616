/*
 * One dashboard tab. newInstance stores the multi-block name in the fragment arguments, and
 * onViewCreated looks that name up in BelvirexConfiguration and adds one inflated title view per
 * block to the blocks layout.
 */
package co.belvirex.app.main.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.main.R
import co.belvirex.app.modules.base.BaseFragment
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.extensions.inflate

/**
 * One multi-block's page: its blocks' titles. An unknown or null name shows an empty page.
 */
class DashboardTabFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        container.inflate(R.layout.fragment_dashboard_tab)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val name = arguments?.getString(NAME)
        val blocksView = view.findViewById<LinearLayout>(R.id.blocks)
        // firstOrNull takes the first match, so when two multi-blocks share a name only the first
        // is shown. The comparison is plain equality, so a null argument matches a multi-block
        // whose name is also null.
        BelvirexConfiguration.multiBlocks.firstOrNull { it.name == name }?.blocks?.forEach { block ->
            val titleView = blocksView.inflate(R.layout.item_dashboard_block) as TextView
            titleView.text = block.title
            // A block with a null title shows as an empty row.
            blocksView.addView(titleView)
        }
    }

    companion object {
        private const val NAME = "name"

        fun newInstance(name: String?) = DashboardTabFragment().apply {
            arguments = Bundle().apply { putString(NAME, name) }
        }
    }
}
