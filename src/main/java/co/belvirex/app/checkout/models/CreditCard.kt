package co.belvirex.app.checkout.models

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
    val lastFourDigits: String get() = number.takeLast(4)
}
