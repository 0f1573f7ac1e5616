/*
 * Edits one address, shipping or billing according to the "addressType" extra, which falls back to
 * shipping when it is absent or of another type. The form is prefilled from the repository, and
 * eight text fields are mapped by position onto Address. Billing is stored in CheckoutRepository
 * at once. Shipping goes through updateShippingAddress behind a loading dialog; on failure an
 * error dialog appears and the form stays open for another try.
 */
package co.belvirex.app.checkout.modules.address

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import co.belvirex.app.checkout.R
import co.belvirex.app.checkout.models.Address
import co.belvirex.app.checkout.utils.enums.AddressType
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setupToolbar
import co.belvirex.app.utils.extensions.showErrorDialog
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository

/**
 * One form for both addresses: the shipping one is saved on the shop's checkout, the billing one
 * is kept with the card. Either way the screen ends with RESULT_OK once saved.
 */
class AddressActivity : BaseToolbarActivity() {

    private val addressType by lazy { intent.getSerializableExtra("addressType") as? AddressType ?: AddressType.SHIPPING }
    /**
     * This order must match Address's constructor and the prefill list below: save() reads the
     * values by index 0 to 7 in exactly this order.
     */
    private val fields by lazy {
        listOf(R.id.firstName, R.id.lastName, R.id.address1, R.id.address2, R.id.city, R.id.province, R.id.zip, R.id.country)
            .map { findViewById<EditText>(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(if (addressType.isShipping()) R.string.lbl_shipping_address else R.string.lbl_billing_address)
        setupToolbar(toolbar)

        // The form opens on the address being edited, if there is one.
        val current = if (addressType.isShipping()) CheckoutRepository.getCheckout()?.shippingAddress else CheckoutRepository.billingAddress
        // zip pairs each stored value with the field in the same position; a null value leaves its
        // field empty, and with no stored address nothing is filled.
        current?.run { listOf(firstName, lastName, address1, address2, city, province, zip, country) }
            ?.zip(fields) { value, field -> field.setText(value) }

        findViewById<Button>(R.id.saveAddress).setSafeOnClickListener { save() }
    }

    private fun save() {
        // Blank input becomes null instead of "", e.g. "  " becomes null. CheckoutViewModel
        // compares billing and shipping addresses with ==, so this normalising affects whether the
        // two count as equal.
        val values = fields.map { it.text.toString().trim().takeIf(String::isNotEmpty) }
        val address = Address(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7])
        // Billing needs no shop call: it is set synchronously and the screen closes at once.
        if (addressType.isBilling()) {
            CheckoutRepository.billingAddress = address
            finishWithOk()
            return
        }
        // The dialog blocks further input until the shop replies; both callbacks dismiss it before
        // going on.
        showLoadingDialog()
        CheckoutRepository.updateShippingAddress(address,
            success = {
                dismissLoadingDialog()
                finishWithOk()
            },
            failure = {
                dismissLoadingDialog()
                showErrorDialog(R.string.generic_failure)
            }
        )
    }

    private fun finishWithOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
