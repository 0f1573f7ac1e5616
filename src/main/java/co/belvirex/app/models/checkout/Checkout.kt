/*
 * Models of a shop checkout and its parts as filled from JSON. Money keeps the API's amount string
 * until amountAsDecimal parses it.
 */
package co.belvirex.app.models.checkout

import co.belvirex.app.checkout.models.Address
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * A checkout as the shop's Storefront API returns it.
 */
class Checkout(
    val id: String,
    val webUrl: String? = null,
    val completedAt: String? = null,
    val note: String? = null,
    val lineItems: List<LineItem> = emptyList(),
    val shippingAddress: Address? = null,
    val shippingLine: ShippingRate? = null,
    val subtotalPriceV2: Money? = null,
    val totalPriceV2: Money? = null,
    val paymentDueV2: Money? = null
)

class LineItem(val title: String, val quantity: Int, val variant: Variant? = null)

class Variant(val id: String, val title: String? = null, val priceV2: Money? = null, val image: Image? = null)

class Image(val originalSrc: String? = null)

class Money(val amount: String, val currencyCode: String) {
    /**
     * Parsed on every read. An amount that is not a decimal number throws NumberFormatException.
     */
    val amountAsDecimal: BigDecimal get() = BigDecimal(amount)
}

/**
 * Gson reads the JSON key priceV2 into price through SerializedName.
 */
class ShippingRate(val handle: String, val title: String, @SerializedName("priceV2") val price: Money)
