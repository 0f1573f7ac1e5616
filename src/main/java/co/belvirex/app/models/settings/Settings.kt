package co.belvirex.app.models.settings

/**
 * The shape of assets/settings.json; Gson fills the fields and leaves missing keys null.
 */
class Settings(
    val app: AppSettings? = null,
    val color2: String? = null,
    val multiBlocks: List<MultiBlock>? = null,
    val storefrontUrl: String? = null,
    val storefrontAccessToken: String? = null,
    val cardVaultUrl: String? = null,
    val sdkAppKey: String? = null,
    val pickupStores: List<PickupStore>? = null
)

class AppSettings(val mainLogo: String? = null)

class MultiBlock(val name: String? = null, val blocks: List<Block> = emptyList())

class Block(val title: String? = null)

/**
 * A store entry with missing keys keeps these empty defaults.
 */
data class PickupStore(val name: String = "", val address: String = "")
