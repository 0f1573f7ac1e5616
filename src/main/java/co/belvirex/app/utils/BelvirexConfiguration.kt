/*
 * Holds the settings parsed from the settings.json asset. Until load runs, every getter returns
 * its empty default. Most getters read through to the current settings on each access, while the
 * two URLs are copied once at load.
 */
package co.belvirex.app.utils

import android.content.Context
import co.belvirex.app.models.settings.AppSettings
import co.belvirex.app.models.settings.MultiBlock
import co.belvirex.app.models.settings.PickupStore
import co.belvirex.app.models.settings.Settings
import com.google.gson.Gson

interface BelvirexConfigurationInterface {
    val app: AppSettings?
}

/**
 * The shop's settings, read from assets/settings.json when the application starts. The URLs are
 * variables so a run can point them at another server after loading.
 */
object BelvirexConfiguration : BelvirexConfigurationInterface {

    private var settings = Settings()

    override val app: AppSettings? get() = settings.app
    val color2: String? get() = settings.color2
    val multiBlocks: List<MultiBlock> get() = settings.multiBlocks.orEmpty()
    val pickupStores: List<PickupStore> get() = settings.pickupStores.orEmpty()
    /**
     * A missing key reads as an empty string, not as null.
     */
    val storefrontAccessToken: String get() = settings.storefrontAccessToken.orEmpty()
    val sdkAppKey: String get() = settings.sdkAppKey.orEmpty()
    var storefrontUrl: String = ""
    var cardVaultUrl: String = ""

    fun load(context: Context) {
        // A missing asset or unreadable JSON throws here, before settings or the URLs change.
        settings = context.assets.open("settings.json").reader().use { Gson().fromJson(it, Settings::class.java) }
        storefrontUrl = settings.storefrontUrl.orEmpty()
        cardVaultUrl = settings.cardVaultUrl.orEmpty()
    }
}
