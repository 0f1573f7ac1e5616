/*
 * Holds one charge record that Gson fills from snake_case JSON keys, using each field's
 * SerializedName. Every field is marked Expose, so it is kept when Gson is set to honor only
 * exposed fields. All fields are nullable and start as null, so a key missing from the payload
 * leaves null. The one exception is line items, which start as an empty list. Charges are plain
 * mutable holders and are paired with subscriptions in ChargesAndSubscriptions.
 */
package co.belvirex.app.models.recharge

import co.belvirex.app.utils.enums.recharge.ChargeStatus
import co.belvirex.app.utils.enums.recharge.ChargeType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Charge {

    @Expose
    @SerializedName("address_id") var addressId: Int? = null
    @Expose
    @SerializedName("created_at") var createdAt: String? = null
    @Expose
    @SerializedName("customer_hash") var customerHash: String? = null
    @Expose
    @SerializedName("customer_id") var customerId: Int? = null
    @Expose
    @SerializedName("email") var email: String? = null
    @Expose
    @SerializedName("first_name") var firstName: String? = null
    /**
     * Gson matches the JSON key by the string in SerializedName, not by the property name. The
     * property can be renamed freely, but the key text must stay exactly as the payload spells it.
     */
    @Expose
    @SerializedName("has_uncommited_changes") var hasUncommitedChanges: Boolean? = null
    @Expose
    @SerializedName("id") var id: Int? = null
    @Expose
    @SerializedName("last_name") var lastName: String? = null
    @Expose
    @SerializedName("line_items") var lineItems: List<ChargeLineItem> = emptyList()
    @Expose
    @SerializedName("note") var note: String? = null
    @Expose
    @SerializedName("processor_name") var processorName: String? = null
    @Expose
    @SerializedName("scheduled_at") var scheduledAt: String? = null
    @Expose
    @SerializedName("shipments_count") var shipmentsCount: Int? = null
    @Expose
    @SerializedName("shopify_order_id") var shopifyOrderID: String? = null
    @Expose
    @SerializedName("status") var status: ChargeStatus? = null
    /**
     * Money amounts here and below arrive as strings and are kept unparsed. Sums or comparisons
     * need them converted first.
     */
    @Expose
    @SerializedName("subtotal_price") var subtotal: String? = null
    @Expose
    @SerializedName("tags") var tags: String? = null
    @Expose
    @SerializedName("tax_lines") var taxLines: Int? = null
    @Expose
    @SerializedName("total_discounts") var totalDiscounts: String? = null
    @Expose
    @SerializedName("total_line_items_price") var totalLineItemsPrice: String? = null
    @Expose
    @SerializedName("total_price") var totalPrice: String? = null
    @Expose
    @SerializedName("total_tax") var totalTax: Int? = null
    @Expose
    @SerializedName("transaction_id") var transactionID: String? = null
    @Expose
    @SerializedName("type") var type: ChargeType? = null
    @Expose
    @SerializedName("updated_at") var updatedAt: String? = null

}
