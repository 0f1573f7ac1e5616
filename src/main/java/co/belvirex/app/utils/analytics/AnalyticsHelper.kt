package co.belvirex.app.utils.analytics

import android.util.Log

/**
 * The analytics service is a host this build does not have: events are written to the log.
 */
object AnalyticsHelper {

    /**
     * Only the event name is logged, at info level with the tag Analytics.
     */
    fun logSignInSignUp() {
        Log.i("Analytics", "sign_in_sign_up")
    }
}
