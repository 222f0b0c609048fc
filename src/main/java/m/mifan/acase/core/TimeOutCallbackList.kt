/*
 * Keeps callbacks that are waiting for a keyed result, and drops each one that is not claimed
 * within timeOut seconds. add posts a removal task on a Handler. get removes and returns the first
 * unexpired callback with that key and cancels its task. release drops every callback and pending
 * task.
 */
package m.mifan.acase.core

import android.os.Handler

class TimeOutCallbackList<T>(
    timeOut: Int
) {

    /**
     * timeOut is in seconds; for example, 3 becomes 3000 ms.
     */
    private val timeOutMillis = timeOut * 1000L

    private val list = mutableListOf<TimeOutCallback<T>>()

    private val handler = Handler()

    fun add(key: String, block: (T) -> Unit) {
        val callback = TimeOutCallback(key, block)
        val timeOutRunnable = Runnable {
            callback.isTimeOut = true
            list.remove(callback)
        }
        callback.timeOutRunnable = timeOutRunnable
        handler.postDelayed(timeOutRunnable, timeOutMillis)
        list.add(callback)
    }

    fun get(key: String): ((T) -> Unit)? {
        val callback = list.firstOrNull { it.key == key && !it.isTimeOut } ?: return null
        list.remove(callback)
        handler.removeCallbacks(callback.timeOutRunnable)
        return callback.block
    }

    fun release() {
        list.clear()
        handler.removeCallbacksAndMessages(null)
    }
}
