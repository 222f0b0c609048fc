package m.mifan.acase.core

import android.os.Handler
import android.os.Looper

/**
 * Counts up once per period from start's value, calling back on the main thread. max -1 = no end.
 */
class Timer(private val period: Long, private val callback: (Int) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var value = 0
    private var max = -1

    private val tick = object : Runnable {
        override fun run() {
            value++
            callback(value)
            if (max < 0 || value < max) handler.postDelayed(this, period)
        }
    }

    fun start(value: Int = 0, max: Int = -1) {
        handler.removeCallbacks(tick)
        this.value = value
        this.max = max
        callback(value)
        handler.postDelayed(tick, period)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
