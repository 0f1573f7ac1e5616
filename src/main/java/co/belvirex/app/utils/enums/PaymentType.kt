package co.belvirex.app.utils.enums

/**
 * Saved by name in PreferencesHelper, so renaming a constant makes a saved checkout's type
 * unreadable.
 */
enum class PaymentType {
    CREDIT_CARD,
    WEB;

    // Card payments are completed in the app; web payments on the shop's checkout page.
    fun isNativeCheckout() = this == CREDIT_CARD
}
