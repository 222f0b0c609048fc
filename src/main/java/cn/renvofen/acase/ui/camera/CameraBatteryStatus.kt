/*
 * Launches the suspend working routine in the supplied scope on start. The runnable calls start
 * again when it runs, and stop removes it from the handler.
 */
package cn.renvofen.acase.ui.camera

import android.os.Handler
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 照相机电池电量
 */
class CameraBatteryStatus(
    private val scope: CoroutineScope,
    private val callback: (Int) -> Unit
) {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     */
    private val handler = Handler()
    private val runnable = Runnable {
        start()
    }

    fun start() {
        Log.d("123->", "CameraBatteryStatus:running")
        scope.launch {
            working()
        }
    }

    fun stop() {
        Log.d("123->", "CameraBatteryStatus:stop")
        handler.removeCallbacks(runnable)
    }

    private suspend fun working() {
    }
}
