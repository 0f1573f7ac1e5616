package co.belvirex.app.utils.extensions

import android.graphics.Color
import java.math.BigDecimal

// Null when the string is not a colour.
val String.asColor: Int?
    get() = try {
        // Accepts #RRGGBB, #AARRGGBB and some colour names.
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        // Bad hex throws NumberFormatException, which is an IllegalArgumentException, so it also
        // lands here.
        null
    }

// "#RRGGBB" with the given alpha in hex, as "#AARRGGBB".
fun String.asTransparentColor(alphaHex: String): Int? = "#$alphaHex${removePrefix("#")}".asColor

/**
 * compareTo ignores scale, so 0.00 counts as zero. Comparing with equals against BigDecimal.ZERO
 * would not.
 */
fun BigDecimal.isZero() = compareTo(BigDecimal.ZERO) == 0

fun Boolean?.orFalse() = this ?: false
