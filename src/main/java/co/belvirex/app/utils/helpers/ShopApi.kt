package co.belvirex.app.utils.helpers

import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.pokos.UserException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The shop's Storefront GraphQL endpoint (relative to the storefront URL) and its card vault's
 * sessions (relative to the card-vault URL).
 */
interface ShopApi {
    @POST("graphql")
    fun graphql(@Header("X-Storefront-Access-Token") accessToken: String, @Body request: GraphQLRequest): Call<GraphQLResponse>

    @POST("sessions")
    fun vaultSession(@Body request: VaultSessionRequest): Call<VaultSession>
}

class GraphQLRequest(val query: String, val operationName: String, val variables: Map<String, Any?>)

/**
 * send fails on any entry in errors, even when data came with it.
 */
class GraphQLResponse(val data: JsonObject?, val errors: List<GraphQLError>?)

class GraphQLError(val message: String)

/**
 * field is the path of the input the error concerns. complete reads its second entry as a line
 * index.
 */
class ShopUserError(val code: String?, val field: List<String>?, val message: String)

class CheckoutPayload(val checkout: Checkout?, val checkoutUserErrors: List<ShopUserError>?)

class CustomerPayload(val customer: Customer?, val customerAccessToken: CustomerAccessToken?,
                      val customerUserErrors: List<ShopUserError>?)

class Customer(val id: String, val lastIncompleteCheckout: Checkout? = null)

class CustomerAccessToken(val accessToken: String)

class ShippingRatesNode(val availableShippingRates: AvailableShippingRates?)

class AvailableShippingRates(val ready: Boolean, val shippingRates: List<ShippingRate>?)

/**
 * SerializedName gives the vault the snake_case names.
 */
class VaultSessionRequest(@SerializedName("credit_card") val creditCard: VaultCard)

class VaultCard(
    val number: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    val month: String,
    val year: String,
    @SerializedName("verification_value") val verificationValue: String
)

/**
 * id is what a payment names as vaultId.
 */
class VaultSession(val id: String)

// Every checkout operation asks for the same fields.
const val CHECKOUT_FIELDS = """
fragment CheckoutFields on Checkout {
  id webUrl completedAt note email
  lineItems { title quantity variant { id title priceV2 { amount currencyCode } image { originalSrc } } }
  shippingAddress { firstName lastName address1 address2 city province zip country }
  shippingLine { handle title priceV2 { amount currencyCode } }
  subtotalPriceV2 { amount currencyCode }
  totalPriceV2 { amount currencyCode }
  paymentDueV2 { amount currencyCode }
}"""

object Storefront {

    private val gson = Gson()

    /**
     * Posts one GraphQL operation to the storefront URL of the moment and hands on data[resultKey] read
     * as resultType (null when the shop answered null). A request the shop refuses as a whole fails with
     * its first error's message.
     */
    fun <T> send(operationName: String, document: String, variables: Map<String, Any?>, resultType: Class<T>,
                 resultKey: String = operationName, success: (T?) -> Unit, failure: (Exception) -> Unit) {
        // A new client for every call, so a changed storefrontUrl takes effect on the next call.
        RetrofitHelper.createClient(BelvirexConfiguration.storefrontUrl).create(ShopApi::class.java)
            .graphql(BelvirexConfiguration.storefrontAccessToken, GraphQLRequest(document, operationName, variables))
            .runService({ response ->
                val error = response.errors?.firstOrNull()
                // Only the first error is kept, and data is ignored whenever an error came. When
                // data lacks resultKey, Gson reads the null element as null.
                if (error != null) failure(Exception(error.message))
                else success(gson.fromJson(response.data?.get(resultKey), resultType))
            }, failure)
    }

    // The card goes to the vault, which answers the id a payment names instead of the card.
    fun vaultCard(card: CreditCard, success: (String) -> Unit, failure: (Exception) -> Unit) {
        val request = VaultSessionRequest(VaultCard(card.number, card.firstName, card.lastName, card.month, card.year,
            card.verificationValue))
        // Likewise, this uses the card-vault URL of the moment.
        RetrofitHelper.createClient(BelvirexConfiguration.cardVaultUrl).create(ShopApi::class.java)
            .vaultSession(request)
            .runService({ success(it.id) }, failure)
    }
}

// The shop's first user error, as shown to the customer.
fun List<ShopUserError>?.toUserException(): UserException? = this?.firstOrNull()?.let { UserException(it.message) }
