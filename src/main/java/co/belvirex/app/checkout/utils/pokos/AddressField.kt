/*
 * One address form entry read by Gson: a label and a field kind. Either stays null when its key is
 * missing from the JSON.
 */
package co.belvirex.app.checkout.utils.pokos

import co.belvirex.app.checkout.utils.enums.ShippingFieldType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddressField {

    @Expose
    @SerializedName("label")
    var label: String? = null

    @Expose
    @SerializedName("type")
    var type: ShippingFieldType? = null
}
