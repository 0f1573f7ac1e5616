package co.belvirex.app.utils.pokos

/**
 * An error the shop reports to the customer: its message is shown as is, else the string messageRes.
 */
class UserException(message: String? = null, val messageRes: Int? = null) : Exception(message)
