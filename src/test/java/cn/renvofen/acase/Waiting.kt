package cn.renvofen.acase

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper run, 100 ms of its clock at a time, until [condition] holds (30 s of its clock at most). */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(300) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
