/*
 * Runs Google Places address autocomplete and geocoding only when the enum entry has a non-blank
 * URL and the stored integration has a non-blank key. Each request method builds a Retrofit
 * service for that URL, starts the call through runService and reports through its success or
 * failure lambda. It returns a CancellableCallAdapter around the call, or null if it failed before
 * any request. isEnabled reads only the enabled flag, not the key.
 */
package co.belvirex.app.checkout.utils.datasources

import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.googleplace.autocomplete.GooglePlace
import co.belvirex.app.checkout.utils.apiservices.GoogleAutoCompleteService
import co.belvirex.app.models.settings.Integration
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableCallAdapter
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.runService

object GooglePlacesDataSource : GooglePlacesDataSourceInterface {

    private const val SPAIN_CODE = "ES"

    override fun isEnabled(): Boolean {
        // A missing integration record counts as disabled.
        return getIntegration()?.enabled ?: false
    }

    private fun getIntegration(): Integration? {
        return IntegrationsValues.getIntegration(IntegrationsValues.GOOGLE_PLACES)
    }

    override fun searchPlaces(
        query: String,
        success: (List<GooglePlace>) -> Unit,
        failure: (Throwable) -> Unit
    ): CancellableRequest? {
        val baseUrl = IntegrationsValues.GOOGLE_PLACES.url
        val apiKey = getIntegration()?.key

        // Here failure runs synchronously and null is returned, so the caller has no request to
        // cancel.
        if (baseUrl.isBlank() || apiKey.isNullOrBlank()) {
            failure.invoke(Exception("Failed to search places"))
            return null
        }

        val call = RetrofitHelper
            .createClient(baseUrl)
            .create(GoogleAutoCompleteService::class.java)
            .searchPlaces(query, "address", apiKey)

        // A null prediction list reaches success as an empty list, not as a failure.
        call.runService({ result ->
            success.invoke(result.placesPredictions.orEmpty())
        }, { e ->
            failure.invoke(e)
        })

        return CancellableCallAdapter(call)
    }

    override fun geocode(
        address: String,
        success: (Address) -> Unit,
        failure: (Throwable) -> Unit
    ): CancellableRequest? {
        val baseUrl = IntegrationsValues.GOOGLE_PLACES.url
        val apiKey = getIntegration()?.key

        if (baseUrl.isBlank() || apiKey.isNullOrBlank()) {
            failure.invoke(Exception("Failed to geocode address"))
            return null
        }

        val call = RetrofitHelper
            .createClient(baseUrl)
            .create(GoogleAutoCompleteService::class.java)
            .geocode(address, "country", apiKey)

        // Only the first result is used. An empty result list, or a first result with no address,
        // calls failure instead of success.
        call.runService({ result ->
            result.results.firstOrNull()?.address
                ?.also { address ->
                    // For Spain, the province is used as the state
                    if (address.country == SPAIN_CODE) {
                        // The parsed address is changed in place before success gets it. For
                        // example, country "ES" with province "Madrid" ends up with state
                        // "Madrid".
                        address.state = address.province
                    }
                }
                ?.also { success.invoke(it) }
                ?: failure.invoke(Throwable("Error fetching address"))
        }, { e ->
            failure.invoke(e)
        })

        return CancellableCallAdapter(call)
    }
}
