package co.belvirex.app.checkout.models

import co.belvirex.app.checkout.R

/**
 * A card as typed in; it stays in memory only.
 */
class CreditCard(
    val number: String,
    val firstName: String,
    val lastName: String,
    val month: String,
    val year: String,
    val verificationValue: String
) {
    /**
     * A number shorter than four digits is returned whole.
     */
    val lastFourDigits: String get() = number.takeLast(4)

    // The brand's icon, told by the number's leading digits; null for a brand without one.
    val cardImage: Int?
        get() = when {
            number.startsWith("4") -> R.drawable.ic_card_visa
            number.startsWith("34") || number.startsWith("37") -> R.drawable.ic_card_amex
            // The two numeric ranges are 51 to 55 on the first two digits and 2221 to 2720 on the
            // first four. A non-numeric prefix gives null and matches neither range.
            number.take(2).toIntOrNull() in 51..55 || number.take(4).toIntOrNull() in 2221..2720 -> R.drawable.ic_card_mastercard
            number.startsWith("6011") || number.startsWith("65") -> R.drawable.ic_card_discover
            else -> null
        }
}
