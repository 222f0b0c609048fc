/*
 * Checks the start path a user takes: the package's launcher intent names LauncherActivity, which
 * starts nothing during its first 1900 ms of main-looper time, then starts MainActivity and
 * finishes itself; MainActivity built from that intent holds ConnectionFragment in
 * viewFragmentContainer.
 */
package cn.renvofen.acase

import android.content.Intent
import android.os.Looper
import cn.renvofen.acase.ui.LauncherActivity
import cn.renvofen.acase.ui.home.ConnectionFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsSplashForTwoSecondsThenMainWithConnectionScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LauncherActivity::class.java.name, launch.component!!.className)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        // peekNextStartedActivity leaves any started intent queued, so nextStartedActivity below
        // still returns the one started by the 2000 ms mark (1900 + 100).
        assertNull(shadowOf(launcher).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next: Intent = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(launcher.isFinishing)

        // Built from the launcher's own intent, so MainActivity gets whatever that intent carries.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer) is ConnectionFragment)
    }
}
