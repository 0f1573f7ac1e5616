/*
 * Holds one subscription record that Gson fills from snake_case JSON keys, using each field's
 * SerializedName. Every mapped field is marked Expose and starts as null, so absent keys stay
 * null. imageUrl has neither annotation, so a Gson set to honor only exposed fields skips it in
 * both directions, and app code fills it. The numeric types follow the payload: hasQueuedCharges
 * and maxRetriesReached are Int rather than Boolean, and the Shopify product id is a Long, the
 * same type as RechargeProduct.id.
 */
package co.belvirex.app.models.recharge

import co.belvirex.app.utils.enums.recharge.RechargeOrderIntervalUnit
import co.belvirex.app.utils.enums.recharge.SubscriptionStatus
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Subscription {

    @Expose
    @SerializedName("address_id") var addressId: Int? = null
    @Expose
    @SerializedName("cancellation_reason") var cancellationReason: String? = null
    @Expose
    @SerializedName("cancellation_reason_comments") var cancellationReasonComments: String? = null
    @Expose
    @SerializedName("cancelled_at") var cancelledAt: String? = null
    /**
     * Kept as a String even though orderIntervalFrequency below is an Int, so comparing the two
     * needs a conversion.
     */
    @Expose
    @SerializedName("charge_interval_frequency") var chargeIntervalFrequency: String? = null
    @Expose
    @SerializedName("created_at") var createdAt: String? = null
    @Expose
    @SerializedName("customer_id") var customerId: Int? = null
    @Expose
    @SerializedName("expire_after_specific_number_of_charges") var expireAfterSpecificNumberOfCharges: Int? = null
    @Expose
    @SerializedName("has_queued_charges") var hasQueuedCharges: Int? = null
    @Expose
    @SerializedName("id") var id: Int? = null
    @Expose
    @SerializedName("is_skippable") var isSkippable: Boolean? = null
    @Expose
    @SerializedName("is_swappable") var isSwappable: Boolean? = null
    @Expose
    @SerializedName("max_retries_reached") var maxRetriesReached: Int? = null
    @Expose
    @SerializedName("next_charge_scheduled_at") var nextChargeScheduledAt: String? = null
    @Expose
    @SerializedName("order_day_of_month") var orderDayOfMonth: Int? = null
    @Expose
    @SerializedName("order_day_of_week") var orderDayOfWeek: Int? = null
    @Expose
    @SerializedName("order_interval_frequency") var orderIntervalFrequency: Int? = null
    @Expose
    @SerializedName("order_interval_unit") var orderIntervalUnit: RechargeOrderIntervalUnit? = null
    @Expose
    @SerializedName("price") var price: Double? = null
    @Expose
    @SerializedName("product_title") var productTitle: String? = null
    @Expose
    @SerializedName("quantity") var quantity: Int? = null
    @Expose
    @SerializedName("recharge_product_id") var rechargeProductId: Int? = null
    @Expose
    @SerializedName("shopify_product_id") var shopifyProductId: Long? = null
    /**
     * A variant id beyond Int range makes Gson's integer parsing fail for the whole object. The
     * product id above does not have this limit because it is a Long.
     */
    @Expose
    @SerializedName("shopify_variant_id") var shopifyVariantId: Int? = null
    @Expose
    @SerializedName("sku") var sku: String? = null
    @Expose
    @SerializedName("sku_override") var skuOverride: Boolean? = null
    @Expose
    @SerializedName("status") var status: SubscriptionStatus? = null
    @Expose
    @SerializedName("updated_at") var updatedAt: String? = null
    @Expose
    @SerializedName("variant_title") var variantTitle: String? = null

    // Used for local purposes
    var imageUrl: String? = null

}
