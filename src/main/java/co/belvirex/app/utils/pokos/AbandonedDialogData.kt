package co.belvirex.app.utils.pokos

/**
 * What the dashboard's prompt for an unfinished cart or checkout shows.
 */
class AbandonedDialogData(val titleRes: Int, val messageRes: Int, val buttonRes: Int, val imageUrls: List<String?>)
