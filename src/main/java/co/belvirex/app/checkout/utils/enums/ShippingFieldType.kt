/*
 * Address field kinds that Gson reads from the lower-case names in SerializedName, such as "zip"
 * for ZIP.
 */
package co.belvirex.app.checkout.utils.enums

import com.google.gson.annotations.SerializedName

enum class ShippingFieldType {
    @SerializedName("address1")
    FIRST_ADDRESS,
    @SerializedName("address2")
    SECOND_ADDRESS,
    @SerializedName("city")
    CITY,
    @SerializedName("zip")
    ZIP,
    @SerializedName("province")
    PROVINCE
}
