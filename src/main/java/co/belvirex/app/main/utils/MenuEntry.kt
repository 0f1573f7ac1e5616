/*
 * Wraps a settings menu record and derives where the menu item leads and how its content is shown.
 * The destination is parsed once, at construction, from the record's type and destination strings.
 * viewType is recomputed from the record's type string on every read. The companion builds two
 * fixed entries in code instead of from settings data.
 */
package co.belvirex.app.main.utils

import co.belvirex.app.main.R
import co.belvirex.app.main.utils.enums.ViewType
import co.belvirex.app.models.settings.SettingsMenu

class MenuEntry(val settingsMenu: SettingsMenu) {

    /**
     * Computed only once, so a later change to settingsMenu.destination or type leaves this value
     * as it was.
     */
    val menuDestination: MenuDestination = MenuDestination.fromString(settingsMenu.type, settingsMenu.destination)

    val viewType: ViewType
        get() {
            // Any type string other than the three constants handled here falls to WEBVIEW,
            // including the WEBVIEW constant itself. For example, type "view" with destination
            // MY_ACCOUNT gives FRAGMENT.
            return when (settingsMenu.type) {

                VIEW -> {
                    if (menuDestination == MenuDestination.KUSTOMER) {
                        ViewType.KUSTOMER
                    } else {
                        ViewType.FRAGMENT
                    }
                }
                COLLECTION -> ViewType.COLLECTION
                INSTALL -> ViewType.INSTALL
                else -> ViewType.WEBVIEW
            }
        }

    companion object {

        const val VIEW: String = "view"
        const val COLLECTION: String = "collection"
        const val WEBVIEW: String = "webview"
        const val INSTALL: String = "install"

        fun myAccountEntry(): MenuEntry {
            val menu = SettingsMenu()
            menu.type = VIEW
            menu.destination = MenuDestination.MY_ACCOUNT.asString
            return MenuEntry(menu)
        }

        fun installEntry(): MenuEntry {
            val menu = SettingsMenu()
            menu.titleRes = R.string.lbl_install_app
            menu.image = "ic_get_app"
            menu.type = INSTALL
            menu.destination = MenuDestination.INSTALL.asString
            return MenuEntry(menu)
        }
    }
}
