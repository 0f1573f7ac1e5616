/*
 * Tap callbacks for the shipping address and shipping method texts.
 */
package co.belvirex.app.checkout.utils.listeners

interface ShippingListener {
    fun addressClicked()
    fun shippingMethodClicked()
}
