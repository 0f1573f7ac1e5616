package co.belvirex.app

import android.app.Application
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.helpers.PreferencesHelper
import com.belmenia.sdk.Carnival

class BelvirexApplication : Application() {

    // Settings first: the preferences and the push SDK read them.
    override fun onCreate() {
        super.onCreate()
        // Loaded first because the SDK start below takes its app key from the loaded settings.
        BelvirexConfiguration.load(this)
        PreferencesHelper.init(this)
        Carnival.startEngine(this, BelvirexConfiguration.sdkAppKey)
    }
}
