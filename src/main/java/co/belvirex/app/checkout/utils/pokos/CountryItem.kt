/*
 * A country and its address fields as read by Gson. When the fields key is absent, the list stays
 * empty.
 */
package co.belvirex.app.checkout.utils.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CountryItem {

    @Expose
    @SerializedName("country")
    var country: String? = null

    @Expose
    @SerializedName("fields")
    var fields: List<AddressField> = emptyList()
}
