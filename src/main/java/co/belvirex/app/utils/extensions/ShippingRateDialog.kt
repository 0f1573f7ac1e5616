package co.belvirex.app.utils.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import co.belvirex.app.R
import co.belvirex.app.models.checkout.Money
import co.belvirex.app.models.checkout.ShippingRate
import java.math.RoundingMode

/**
 * The shop's rates as a single-choice list, the current one (matched by handle) checked; a pick
 * closes the dialog and hands the rate to onPick.
 */
fun Activity.showShippingRateOptionsDialog(rates: List<ShippingRate>, current: ShippingRate?, onPick: (ShippingRate) -> Unit) {
    // indexOfFirst gives -1 when current is null or not among the rates, and then nothing is
    // checked.
    AlertDialog.Builder(this)
        .setTitle(R.string.lbl_shipping_method)
        .setSingleChoiceItems(rates.map { it.asOption() }.toTypedArray(), rates.indexOfFirst { it.handle == current?.handle }) { dialog, which ->
            dialog.dismiss()
            // which indexes rates, since the options were built from the rates in the same order.
            onPick(rates[which])
        }
        .show()
}

fun ShippingRate.asOption() = "$title — ${price.asPrice()}"

/**
 * Two decimals, with halves rounded up. An amount of "9.995" in USD shows "USD 10.00", and "5"
 * shows "USD 5.00".
 */
fun Money.asPrice() = "$currencyCode ${amountAsDecimal.setScale(2, RoundingMode.HALF_UP)}"
