/*
 * Sends a keep-alive acknowledgement to the case every 3000 ms through a coroutine on the
 * inherited scope, until stopAliveAck or release cancels it.
 */
package cn.renvofen.acase.ui.camera.preferences

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import m.mifan.acase.core.viewmodel.CaseViewModel

open class AliveAckMixin(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner,context) {
    private var aliveAckJob: Job? = null

    fun startAliveAck() {
        // Cancelling any earlier loop first means repeated calls leave only one loop running.
        aliveAckJob?.cancel()
        aliveAckJob = scope.launch {
            while (this.isActive) {
                case.aliveAck()
                delay(3000)
            }
        }
    }

    fun stopAliveAck() {
        aliveAckJob?.cancel()
        aliveAckJob = null
    }

    /**
     * Stopping here means the acknowledgement loop ends along with the view model.
     */
    override fun release() {
        super.release()
        stopAliveAck()
    }
}
