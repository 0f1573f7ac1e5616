package co.belvirex.app.utils.helpers

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that delivers each value once: an observer that subscribes later, or again after a
 * configuration change, does not see it.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Stays true from a set until one observer consumes it, so with several observers only the
     * first to run gets each value. A value set while no observer is active stays pending and
     * reaches the first observer to become active.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { value ->
            if (pending.compareAndSet(true, false)) observer.onChanged(value)
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // This must come before super.setValue, which dispatches to active observers at once.
        pending.set(true)
        super.setValue(value)
    }

    // For events that carry no value.
    @MainThread
    fun call() {
        // Null is delivered as a value. setupObserver drops nulls, so such events need
        // setupSingleEventObserver.
        value = null
    }
}
