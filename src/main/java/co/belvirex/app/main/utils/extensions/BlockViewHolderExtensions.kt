/*
 * Makes a dashboard block respond to taps. On each tap it reads the block's action and calls the
 * matching ItemsClickListener callback. For collection and web page actions it logs analytics
 * first.
 */
package co.belvirex.app.main.utils.extensions

import co.belvirex.app.main.dashboard.viewholders.BlockViewHolder
import co.belvirex.app.models.settings.ActionEnum
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.listeners.ItemsClickListener

fun BlockViewHolder.setupClick(itemsClickListener: ItemsClickListener, block: SettingsBlock) =
    itemView.setSafeOnClickListener {
        // A block with no action option, or with an action other than the three handled, ignores
        // the tap.
        block.actionOption?.let { option ->
            when (option) {
                ActionEnum.COLLECTION -> {
                    // Only the first collection is used, and an empty list makes the tap do
                    // nothing.
                    block.collectionsObjects.firstOrNull()?.let {
                        AnalyticsHelper.logCollectionBlockClicked(block, it)
                        itemsClickListener.onCollectionClicked(it)
                    }
                }
                // A null destination skips both the logging and the navigation.
                ActionEnum.WEB_PAGE -> block.destination?.let {
                    AnalyticsHelper.logWebPageBlockClicked(block)
                    itemsClickListener.onWebPageClick(it)
                }

                // The whole block is passed on, and there is no analytics call at this point.
                ActionEnum.PRODUCT -> {
                    itemsClickListener.onBlockWithProductClicked(block)
                }

                else -> {
                    // Do nothing
                }
            }
        }
    }
