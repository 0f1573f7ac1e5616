package co.belvirex.app.utils.helpers

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {

    /**
     * Retrofit throws IllegalArgumentException unless baseUrl ends in "/". Relative paths such as
     * graphql resolve against it.
     */
    fun createClient(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

/**
 * Enqueues the call and hands its outcome to the main thread, where callers set their LiveData. A
 * response that isn't a 2xx with a body fails with an HttpException.
 */
fun <T> Call<T>.runService(success: (T) -> Unit, failure: (Exception) -> Unit) {
    // Both outcomes are posted to the main looper, so success and failure may set LiveData
    // directly.
    val mainHandler = Handler(Looper.getMainLooper())
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // This is read before posting. A response that is not a 2xx has no body, so body is
            // null there.
            val body = response.body()
            mainHandler.post {
                if (response.isSuccessful && body != null) success(body) else failure(HttpException(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // A Throwable that is not an Exception, such as an Error, is wrapped so failure always
            // gets an Exception.
            mainHandler.post { failure(t as? Exception ?: Exception(t)) }
        }
    })
}
