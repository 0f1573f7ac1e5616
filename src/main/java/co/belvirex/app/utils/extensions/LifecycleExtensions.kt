package co.belvirex.app.utils.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes each LiveData for as long as this owner lives; null values are not handed on.
 */
fun <T> LifecycleOwner.setupObserver(vararg observers: Pair<LiveData<T>, (T) -> Unit>) {
    // All pairs share one T. Each observer is active only while the owner is at least started and
    // is removed when the owner is destroyed.
    observers.forEach { (liveData, onChanged) ->
        liveData.observe(this, Observer { value -> value?.let(onChanged) })
    }
}

/**
 * For events without a value: each emission runs the function, whatever it carries.
 */
fun LifecycleOwner.setupSingleEventObserver(vararg observers: Pair<LiveData<*>, () -> Unit>) {
    // Null values run it too, which is what SingleLiveEvent.call sends.
    observers.forEach { (liveData, onEvent) ->
        liveData.observe(this, Observer { onEvent() })
    }
}
