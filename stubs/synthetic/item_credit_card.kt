// Stand-in for the Kotlin Android Extensions' synthetic views of res/layout/item_credit_card.xml (CreditCardViewHolder's imports).
package kotlinx.android.synthetic.main.item_credit_card.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.R

/**
 * Each property looks up a view by its id within the receiver View, calling findViewById again on
 * every access and typing the result as the declared widget class.
 */
val View.paymentLayout: LinearLayout get() = findViewById(R.id.paymentLayout)
val View.billingAddressLayout: LinearLayout get() = findViewById(R.id.billingAddressLayout)
val View.addPaymentButton: Button get() = findViewById(R.id.addPaymentButton)
val View.addAddressButton: Button get() = findViewById(R.id.addAddressButton)
val View.paymentPlaceholderLayout: TextView get() = findViewById(R.id.paymentPlaceholderLayout)
val View.paymentInformation: TextView get() = findViewById(R.id.paymentInformation)
val View.cardIcon: ImageView get() = findViewById(R.id.cardIcon)
val View.paymentContent: LinearLayout get() = findViewById(R.id.paymentContent)
val View.editPayment: TextView get() = findViewById(R.id.editPayment)
val View.sameAsShippingLayout: TextView get() = findViewById(R.id.sameAsShippingLayout)
val View.billingPlaceholder: TextView get() = findViewById(R.id.billingPlaceholder)
val View.billingAddress: TextView get() = findViewById(R.id.billingAddress)
val View.editBillingAddress: TextView get() = findViewById(R.id.editBillingAddress)
