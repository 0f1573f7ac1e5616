package co.belvirex.app.checkout.modules.creditcard

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.models.CreditCard
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.extensions.showErrorDialog
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import java.util.Calendar

/**
 * The card form. A number failing the Luhn check or an expiry before this month is refused with
 * an error and the form stays; a good card is kept in memory for the checkout (RESULT_OK).
 */
class CreditCardActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)
        setupToolbar(findViewById(R.id.toolbar))

        findViewById<Button>(R.id.saveCard).setSafeOnClickListener { save() }
    }

    private fun save() {
        fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()
        // Spaces typed between digit groups are removed before the checks.
        val number = text(R.id.cardNumber).replace(" ", "")
        val month = text(R.id.cardMonth)
        val year = text(R.id.cardYear)
        when {
            !isLuhnValid(number) -> showErrorDialog(R.string.error_card_number)
            isExpired(month, year) -> showErrorDialog(R.string.error_card_expired)
            else -> {
                // The first word of the name is the first name, the rest the last name.
                val name = text(R.id.cardName)
                // A single-word name leaves the last name empty.
                CheckoutRepository.creditCard = CreditCard(number, name.substringBefore(" "),
                    name.substringAfter(" ", ""), month, year, text(R.id.cardCvv))
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    // From the right, every second digit is doubled (less 9 past 9); the sum must end in 0.
    private fun isLuhnValid(number: String): Boolean {
        // Fewer than 12 characters, or any non-digit, fails before the sum.
        if (number.length < 12 || !number.all(Char::isDigit)) return false
        return number.reversed()
            .mapIndexed { index, char ->
                val digit = char - '0'
                // For 4111 1111 1111 1111, the doubled positions give 14 + 8 and the others give
                // 8, for a total of 30, so it passes.
                if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
            }
            .sum() % 10 == 0
    }

    // A card is good through the last day of its month; a two-digit year is in this century.
    private fun isExpired(month: String, year: String): Boolean {
        val expiryMonth = month.toIntOrNull()?.takeIf { it in 1..12 } ?: return true
        // A two-digit year of 27 becomes 2027, while four digits are taken as given. A non-number
        // counts as expired.
        val expiryYear = year.toIntOrNull()?.let { if (it < 100) it + 2000 else it } ?: return true
        val now = Calendar.getInstance()
        // Both sides are counted in months, and Calendar.MONTH is 0-based, hence the +1. A card
        // dated 03/2025 still passes in March 2025 and fails from April.
        return expiryYear * 12 + expiryMonth < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }
}
