package m.mifan.acase.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import m.mifan.acase.jl.API_HOST_IP_JL
import m.mifan.acase.jl.JlCase

/**
 * Holds the active camera driver. Listeners hear of every change of case on the main thread.
 */
object CaseManager {

    var activeCase: Case = EmptyCase()
        private set

    private val listeners = mutableListOf<() -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun isEmpty() = activeCase.getChip() == Chip.None

    /**
     * A chip other than the current one releases the old case, creates the new one and tells the
     * listeners; the same chip keeps the case as it is.
     */
    fun setCaseInstance(chip: Chip) {
        if (activeCase.getChip() == chip) return
        activeCase.release()
        activeCase = when (chip) {
            Chip.Jl -> JlCase()
            else -> EmptyCase()
        }
        mainHandler.post { listeners.toList().forEach { it() } }
    }

    /**
     * Maps a Wi-Fi gateway address to the chip of the camera that serves it.
     */
    fun getChip(address: String): Chip? = when (address) {
        API_HOST_IP_JL -> Chip.Jl
        else -> null
    }

    /**
     * The listener is dropped when the owner is destroyed.
     */
    fun addOnCaseChangeListener(owner: LifecycleOwner, listener: () -> Unit) {
        listeners.add(listener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener)
        })
    }

    /**
     * Follows the phone's Wi-Fi for the owner's lifetime: the case is set from the gateway address
     * on every resume and whenever a network is lost. context must be a LifecycleOwner too.
     */
    fun autoUpdateCase(context: Context, owner: LifecycleOwner) {
        val update = {
            setCaseInstance(context.getWifiRouteAddress()?.let { getChip(it) } ?: Chip.None)
        }
        WifiObserver(context) { update() }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) update()
        })
    }
}
