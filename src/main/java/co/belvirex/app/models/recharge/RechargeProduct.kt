/*
 * Builds a product from a loosely typed key/value map rather than through Gson field binding.
 * deserialize reads the top-level keys, the nested images map and the nested subscription defaults
 * map, and fills the matching fields. Most values of an unexpected type are dropped to null by
 * safe casts instead of throwing. The two selected fields are never set here and are left for
 * later code to fill.
 */
package co.belvirex.app.models.recharge

import co.belvirex.app.utils.enums.PurchaseType
import co.belvirex.app.utils.enums.recharge.RechargeDiscountType
import co.belvirex.app.utils.enums.recharge.RechargeOrderIntervalUnit
import co.belvirex.app.utils.enums.recharge.RechargePurchaseOption
import com.google.gson.Gson

/**
 * Used to store enriched, custom product from recharge.
 */
class RechargeProduct {

    var image: RechargeImage? = null

    var orderIntervalUnit: RechargeOrderIntervalUnit? = null
    var intervalFrequencyOptions: List<Int> = emptyList()

    var selectedIntervalFrequency: Int? = null

    var purchaseOption: RechargePurchaseOption? = null

    var discountType: RechargeDiscountType? = null
    var discountAmount: Int? = null

    /**
     * Filled only when the map holds a Long under this key. An Int or Double value leaves it null.
     */
    var id: Long? = null

    var selectedPurchaseType: PurchaseType? = null


    companion object {

        private const val SHOPIFY_PRODUCT_ID = "shopify_product_id"

        private const val SUBSCRIPTION_DEFAULTS = "subscription_defaults"

        private const val ORDER_INTERVAL_FREQUENCY_OPTIONS = "order_interval_frequency_options"
        private const val ORDER_INTERVAL_UNIT = "order_interval_unit"
        private const val STOREFRONT_PURCHASE_OPTIONS = "storefront_purchase_options"

        private const val IMAGES = "images"
        private const val ORIGINAL = "original"

        private const val DISCOUNT_TYPE = "discount_type"
        private const val DISCOUNT_AMOUNT = "discount_amount"

        fun deserialize(hashMap: HashMap<String, Any>): RechargeProduct {
            val product = RechargeProduct()

            product.id = hashMap[SHOPIFY_PRODUCT_ID] as? Long

            product.discountAmount = hashMap[DISCOUNT_AMOUNT] as? Int
            // A new Gson instance parses the raw string as JSON, so Gson's enum mapping picks the
            // constant. A name that matches no constant gives null.
            product.discountType = (hashMap[DISCOUNT_TYPE] as? String)?.let { Gson().fromJson(it, RechargeDiscountType::class.java) }

            // An image is always set, even when the product has no image map
            product.image = RechargeImage(original = (hashMap[IMAGES] as? HashMap<*, *>)?.let { imageHashMap ->
                imageHashMap[ORIGINAL] as String?
            })

            (hashMap[SUBSCRIPTION_DEFAULTS] as? HashMap<*, *>)?.let { subscriptionDefaultsMap ->
                product.orderIntervalUnit = (subscriptionDefaultsMap[ORDER_INTERVAL_UNIT] as? String)?.let { Gson().fromJson(it, RechargeOrderIntervalUnit::class.java) }
                product.purchaseOption = (subscriptionDefaultsMap[STOREFRONT_PURCHASE_OPTIONS] as? String)?.let { Gson().fromJson(it, RechargePurchaseOption::class.java) }
                // Each option must be a string of digits, for example ["1", "2"] becomes [1, 2]. A
                // non-string element throws ClassCastException, and a non-numeric string throws
                // NumberFormatException. When the list is missing, the options fall back to empty.
                product.intervalFrequencyOptions = (subscriptionDefaultsMap[ORDER_INTERVAL_FREQUENCY_OPTIONS] as? ArrayList<*>)?.map { (it as String).toInt() } ?: emptyList()
            }

            // Any key that was absent or had the wrong type leaves its field null, but image is
            // always set.
            return product
        }

    }
}
