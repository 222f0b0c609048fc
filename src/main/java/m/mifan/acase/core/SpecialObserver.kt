package m.mifan.acase.core

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Drives a WifiObserver from its owner's lifecycle: observes from create to destroy, visible from
 * resume to pause.
 */
class SpecialObserver(private val context: Context, private val observer: WifiObserver) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> observer.observe()
            Lifecycle.Event.ON_RESUME -> observer.visible = true
            Lifecycle.Event.ON_PAUSE -> observer.visible = false
            Lifecycle.Event.ON_DESTROY -> {
                observer.unObserve()
                source.lifecycle.removeObserver(this)
            }
            else -> {}
        }
    }
}
