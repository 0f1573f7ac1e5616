/*
 * Small View helpers: inflating a layout against a parent without attaching it, toggling
 * visibility, dropping repeated clicks, tinting a background and loading an image URL through the
 * caller's Glide RequestManager.
 */
package co.belvirex.app.utils.extensions

import android.content.res.ColorStateList
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import com.bumptech.glide.RequestManager

/**
 * The receiver must not be null, since `!!` throws; with attachToRoot false the caller adds the
 * view itself, while the parent still supplies its layout params.
 */
fun ViewGroup?.inflate(@LayoutRes layout: Int): View =
    LayoutInflater.from(this!!.context).inflate(layout, this, false)

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * A click within a second of the last handled one is dropped, so a double tap does not start
 * the same work twice.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    var lastClick: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        // Each listener keeps its own lastClick, and a dropped click leaves it unchanged: clicks
        // at 0, 600 and 1200 ms run at 0 and 1200.
        if (lastClick?.let { now - it < 1000 } == true) return@setOnClickListener
        lastClick = now
        onSafeClick(view)
    }
}

fun View.updateRippleTint(color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

fun View.setDefaultRippleTint() {
    val accent = TypedValue()
    // With resolveRefs true, accent.data holds the theme's accent colour itself.
    context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true)
    updateRippleTint(accent.data)
}

fun ImageView.setUrlWithOwner(glide: RequestManager, url: String?) {
    glide.load(url).into(this)
}
