/*
 * Turns the icon name carried by a settings menu record into the id of a drawable resource bundled
 * with the app. The lookup is a single table of exact strings. The extension property on
 * SettingsMenu only forwards the record's image field to imageStringToRes, so both return the same
 * answer for the same string. Several names share one drawable, and any name without a branch
 * yields null. A new icon named in settings therefore needs both a drawable resource and a branch
 * here before it can show.
 */
package co.belvirex.app.main.utils.extensions

import co.belvirex.app.main.R
import co.belvirex.app.models.settings.SettingsMenu

/**
 * Null input returns null without entering the table, because let runs only on a non-null
 * receiver. Matching is exact and case-sensitive, with no trimming, so "Menu-Icon-Cart" or "
 * menu-icon-cart" fall to else and give null. The result is a resource id, not a loaded drawable,
 * so turning it into an image still needs a Context. For example, installEntry in MenuEntry sets
 * image to "ic_get_app", which matches a branch here and returns R.drawable.ic_get_app.
 */
fun imageStringToRes(image: String?): Int? = image?.let {
    // Branches are tested from top to bottom and the first equal string wins, so a key repeated
    // lower down would never be reached. Several names map to one drawable. "globeicon" and
    // "menu-icon-globe" both give menu_icon_globe. "menu-icon-grid", "menu-icon-browse" and
    // "browseicon" all give menu_icon_browse. "carticon" gives menu_icon_bag, not menu_icon_cart.
    // The key "menu-icon-term receipt" contains a space, which the incoming name must also contain
    // to match.
    when (it) {
        "menu-icon-fnheart" -> R.drawable.ic_menu_fnheart
        "menu-icon-fnfeatured" -> R.drawable.ic_menu_fnfeatured
        "menu-icon-fngem" -> R.drawable.ic_menu_fngem
        "menu-icon-fngiftcard" -> R.drawable.ic_menu_fngiftcard
        "menu-icon-fnbrowse" -> R.drawable.ic_menu_fnbrowse
        "menu-icon-fnstar" -> R.drawable.ic_menu_fnstar
        "menu-icon-fnhelp" -> R.drawable.ic_menu_fnhelp
        "menu-icon-fnorders" -> R.drawable.ic_menu_fnorders
        "menu-icon-fnmenu" -> R.drawable.ic_menu_fnmenu
        "menu-icon-fnaccount" -> R.drawable.ic_menu_fnaccount
        "menu-icon-scroll" -> R.drawable.menu_icon_scroll
        "menu-icon-more" -> R.drawable.menu_icon_more
        "menu-icon-about" -> R.drawable.menu_icon_about
        "menu-icon-search" -> R.drawable.menu_icon_search
        "menu-icon-grid" -> R.drawable.menu_icon_browse
        "menu-icon-browse" -> R.drawable.menu_icon_browse
        "globeicon" -> R.drawable.menu_icon_globe
        "menu-icon-globe" -> R.drawable.menu_icon_globe
        "menu-icon-instagram" -> R.drawable.menu_icon_instagram
        "instagramicon" -> R.drawable.menu_icon_instagram
        "menu-icon-photos" -> R.drawable.menu_icon_photos
        "lookbookicon" -> R.drawable.menu_icon_photos
        "menu-icon-contact" -> R.drawable.menu_icon_contact
        "menu-icon-mail" -> R.drawable.menu_icon_mail
        "menu-icon-chubbies-chat" -> R.drawable.menu_icon_chubbies_chat
        "menu-chubbies-contact" -> R.drawable.menu_icon_chubbies_support
        "menu-icon-account" -> R.drawable.menu_icon_account
        "menu-icon-princesspolly-account" -> R.drawable.menu_icon_princesspolly_account
        "accounticon" -> R.drawable.menu_icon_account
        "termsicon" -> R.drawable.menu_icon_scroll
        "abouticon" -> R.drawable.menu_icon_about
        "menu-icon-heart" -> R.drawable.menu_icon_heart
        "heart-icon" -> R.drawable.heart_icon
        "menu-icon-bookmark" -> R.drawable.menu_icon_bookmark
        "menu-icon-chubbies-locations" -> R.drawable.menu_icon_chubbies_locations
        "locationicon" -> R.drawable.menu_icon_locator
        "browseicon" -> R.drawable.menu_icon_browse
        "menu-icon-banana" -> R.drawable.menu_icon_banana
        "menu-icon-carton" -> R.drawable.menu_icon_carton
        "supporticon" -> R.drawable.menu_icon_support
        "menu-icon-support" -> R.drawable.menu_icon_support
        "menu-icon-term receipt" -> R.drawable.menu_icon_term_receipt
        "menu-icon-paper" -> R.drawable.menu_icon_paper
        "menu-icon-info" -> R.drawable.menu_icon_info
        "menu-icon-orders" -> R.drawable.menu_icon_orders
        "menu-icon-package" -> R.drawable.menu_icon_orders
        "ordericon" -> R.drawable.menu_icon_orders
        "carticon" -> R.drawable.menu_icon_bag
        "menu-icon-handcart" -> R.drawable.menu_icon_handcart
        "menu-icon-bag" -> R.drawable.menu_icon_bag
        "shopicon" -> R.drawable.menu_icon_tag
        "menu-icon-tag" -> R.drawable.menu_icon_tag
        "menu-icon-chubbies-featured" -> R.drawable.menu_icon_chubbies_featured
        "menu-icon-chubbies-collection" -> R.drawable.menu_icon_chubbies_collection
        "menu-icon-chubbies-orders" -> R.drawable.menu_icon_chubbies_orders
        "menu-icon-chubbies-cart" -> R.drawable.menu_icon_chubbies_cart
        "menu-icon-hamburguer" -> R.drawable.menu_icon_hamburger
        "infoicon" -> R.drawable.infoicon
        "menu-icon-dresser" -> R.drawable.menu_icon_dresser
        "menu-icon-watch" -> R.drawable.menu_icon_watch
        "menu-icon-shirt" -> R.drawable.menu_icon_shirt
        "menu-icon-hanger" -> R.drawable.menu_icon_hanger
        "menu-icon-glasses" -> R.drawable.menu_icon_glasses
        "menu-icon-shoes" -> R.drawable.menu_icon_shoes
        "menu-icon-cards" -> R.drawable.menu_icon_cards
        "menu-icon-delivery" -> R.drawable.menu_icon_delivery
        "menu-icon-shorts" -> R.drawable.menu_icon_shorts
        "menu-icon-tshirt" -> R.drawable.menu_icon_tshirt
        "menu-icon-lookbook" -> R.drawable.menu_icon_lookbook
        "menu-icon-cart" -> R.drawable.menu_icon_cart
        "menu-icon-page" -> R.drawable.menu_icon_page
        "menu-icon-beer" -> R.drawable.menu_icon_beer
        "menu-icon-cheese" -> R.drawable.menu_icon_cheese
        "menu-icon-donuts" -> R.drawable.menu_icon_donuts
        "menu-icon-fork" -> R.drawable.menu_icon_fork
        "menu-icon-speaker" -> R.drawable.menu_icon_speaker
        "menu-icon-check" -> R.drawable.menu_icon_check
        "menu-icon-up-menu" -> R.drawable.menu_icon_up_menu
        "menu-icon-up-back" -> R.drawable.menu_icon_up_back
        "menu-icon-up-search" -> R.drawable.menu_icon_up_search
        "menu-icon-up-close" -> R.drawable.menu_icon_up_close
        "menu-icon-up-bag" -> R.drawable.menu_icon_up_bag
        "menu-icon-up-plus" -> R.drawable.menu_icon_up_plus
        "menu-icon-up-account" -> R.drawable.menu_icon_up_account
        "menu-icon-up-shipping" -> R.drawable.menu_icon_up_shipping
        "menu-icon-up-forward" -> R.drawable.menu_icon_up_forward
        "menu-icon-up-location" -> R.drawable.menu_icon_up_location
        "menu-icon-up-delivery" -> R.drawable.menu_icon_up_delivery
        "menu-icon-up-returns" -> R.drawable.menu_icon_up_returns
        "menu-icon-up-email" -> R.drawable.menu_icon_up_email
        "menu-icon-alerts" -> R.drawable.menu_icon_alerts
        "alertsicon" -> R.drawable.menu_icon_alerts
        "menu-icon-lightning" -> R.drawable.menu_icon_lightning
        "menu-icon-bohemian-moon" -> R.drawable.menu_icon_bohemian_moon
        "menu-icon-bohemian-sun" -> R.drawable.menu_icon_bohemian_sun
        "menu-icon-bohemian-rainbow" -> R.drawable.menu_icon_bohemian_rainbow
        "menu-icon-bohemian-heart" -> R.drawable.menu_icon_bohemian_heart
        "menu-icon-bohemian-leaf" -> R.drawable.menu_icon_bohemian_leaf
        "menu-icon-bohemian-tiger" -> R.drawable.menu_icon_bohemian_tiger
        "menu-icon-bohemian-hallway" -> R.drawable.menu_icon_bohemian_hallway
        "menu-icon-bohemian-pyramid" -> R.drawable.menu_icon_bohemian_pyramid
        "menu-icon-bohemian-eye" -> R.drawable.menu_icon_bohemian_eye
        "menu-icon-princesspolly-home" -> R.drawable.menu_icon_princesspolly_home
        "menu-icon-princesspolly-help" -> R.drawable.menu_icon_princesspolly_help
        "menu-icon-princesspolly-contactus" -> R.drawable.menu_icon_princesspolly_contactus
        "menu-icon-princesspolly-feedback" -> R.drawable.menu_icon_princesspolly_feedback
        "menu-icon-princesspolly-wishlist" -> R.drawable.menu_icon_princesspolly_wishlist
        "menu-icon-princesspolly-shopnow" -> R.drawable.menu_icon_princesspolly_shopnow
        "menu-icon-princesspolly-giftcard" -> R.drawable.menu_icon_princesspolly_giftcard
        "menu-icon-chubbies-account" -> R.drawable.menu_icon_chubbies_account
        "ic_get_app" -> R.drawable.ic_get_app
        "menu-icon-fncart" -> R.drawable.ic_menu_fncart
        "menu-icon-princesspolly-bag" -> R.drawable.menu_icon_princesspolly_bag
        "menu-icon-sale" -> R.drawable.menu_icon_sale
        "menu-icon-locator" -> R.drawable.menu_icon_locator
        "blogicon" -> R.drawable.menu_icon_blog
        "menu-icon-blog" -> R.drawable.menu_icon_blog
        "menu-icon-write" -> R.drawable.menu_icon_write
        "menu-icon-star" -> R.drawable.menu_icon_star
        else -> null
    }
}

/**
 * Read-only and recomputed on every access from the current image field, so assigning a new image
 * on the record changes the result with no cached state. It is null whenever image is null or
 * absent from the table.
 */
val SettingsMenu.imageResource: Int?
    get() {
        // Delegating keeps this property and any direct caller of imageStringToRes on the same
        // table. For example, image "menu-icon-package" gives R.drawable.menu_icon_orders by
        // either route.
        return imageStringToRes(image)
    }
