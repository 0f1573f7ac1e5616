/*
 * Contract for checkout address lookups: an enabled check, plus place search and geocoding that
 * report through callbacks and return a cancellable handle that may be null.
 */
package co.belvirex.app.checkout.utils.datasources

import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.models.googleplace.autocomplete.GooglePlace
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest

interface GooglePlacesDataSourceInterface {

    fun isEnabled(): Boolean

    fun searchPlaces(
        query: String,
        success: (List<GooglePlace>) -> Unit,
        failure: (Throwable) -> Unit
    ): CancellableRequest?

    fun geocode(
        address: String,
        success: (Address) -> Unit,
        failure: (Throwable) -> Unit
    ): CancellableRequest?
}
