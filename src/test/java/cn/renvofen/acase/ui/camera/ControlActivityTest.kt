/*
 * Runs ControlActivity under Robolectric against a JlCameraStandIn listening on HOST. The JL case
 * is made active and connected before the activity starts, as after a real connect. setUp waits
 * until the activity's event client reaches the camera; tearDown destroys the activity if it is
 * still alive, clears the active case and stops the camera. Tests tap views, then poll with
 * waitFor until the camera's state and the screen agree, and advance the main looper's clock with
 * idleFor where time drives the screen. onExitDialog sets up Wi-Fi gateway info and blocks
 * System.exit, so the power-off path can run inside the test JVM.
 */
package cn.renvofen.acase.ui.camera

import cn.renvofen.acase.waitFor
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.renvofen.acase.R
import cn.renvofen.acase.ui.widget.BatteryLevelView
import cn.renvofen.caeuicore.widget.ShutterActionButton
import jlcamera.JlCameraStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.jl.player.MJPEGPlayerView
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

private const val HOST = "127.0.0.4"

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cam: JlCameraStandIn
    private lateinit var controller: ActivityController<ControlActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Set before the camera and the case start, so this property names the same address that
        // cam listens on.
        System.setProperty("acase.camera.host", HOST)
        cam = JlCameraStandIn(HOST, tmp.newFolder()).also { it.start() }
        // As after a connect: the JL case is active and connected.
        CaseManager.setCaseInstance(Chip.Jl)
        // connectTo must return non-null, so a failed connect stops the test here rather than
        // inside the activity.
        assertNotNull(runBlocking { CaseManager.activeCase.connectTo() })
        controller = Robolectric.buildActivity(ControlActivity::class.java).setup()
        // Without this wait, an event sent by a test could reach the camera before any client is
        // listening for it.
        waitFor("events connected") { cam.eventClientCount() > 0 }
    }

    @After
    fun tearDown() {
        // Some tests end the screen themselves, so the lifecycle is driven to destroy only when it
        // has not got there already.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        // Resetting to Chip.None leaves no active case for the next test to inherit.
        CaseManager.setCaseInstance(Chip.None)
        cam.stop()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    @Test
    fun liveViewDrawsFramesThroughTheDisplay() {
        val player = view<FrameLayout>(R.id.viewPlayerContainer).getChildAt(0) as MJPEGPlayerView
        // A thread-safe list, since the player may report states on a thread other than the one
        // that polls it in waitFor.
        val states = CopyOnWriteArrayList<Int>()
        player.setEventListener(object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) {
                states.add(state)
            }
        })
        // display.frames is read as a running count, so progress is measured from this baseline; a
        // missing property counts as 0.
        val drawnBefore = drawnFrames()
        // Robolectric's SurfaceView holder has no Surface: hand the player's callback one that has.
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        // Iterates over a copy, so a callback that changes the callback list during surfaceCreated
        // cannot disturb the loop.
        shadowOf(player).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        waitFor("first frame") { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states }
        // More than two frames past the baseline (for example 5 when the baseline was 2) shows
        // that drawing continues after the first frame.
        waitFor("frames drawn") { drawnFrames() > drawnBefore + 2 }
    }

    private fun drawnFrames() = System.getProperty("display.frames")?.toInt() ?: 0

    @Test
    fun photoModeShutterTakesOnePhoto() {
        val photos = cam.photoCount()
        // The capture mode item is looked up by its icon's drawable resource, used here as a view
        // id.
        view<View>(R.drawable.ic_mode_capture).performClick()
        waitFor("photo mode") { view<ShutterActionButton>(R.id.viewActionShutter).isCapture }
        view<View>(R.id.viewActionShutter).performClick()
        waitFor("photo taken") { ShadowToast.getTextOfLatestToast() == "Photo taken" }
        assertEquals(photos + 1, cam.photoCount())
    }

    @Test
    fun recordStartsCountsTimeAndStops() {
        val shutter = view<View>(R.id.viewActionShutter)
        val rec = view<TextView>(R.id.viewTextRecStatus)
        shutter.performClick()
        waitFor("recording") { cam.isRecording() && rec.visibility == View.VISIBLE }
        // Three seconds of virtual time on the main looper is what must turn the recording counter
        // to 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:00:03", rec.text.toString())
        shutter.performClick()
        waitFor("stopped") { !cam.isRecording() && rec.visibility == View.GONE }
    }

    @Test
    fun switchingModeChangesCameraModeAndLabel() {
        val label = view<TextView>(R.id.viewTextRes)
        waitFor("video resolution") { label.text.contains("1920") }
        view<View>(R.drawable.ic_mode_capture).performClick()
        waitFor("photo resolution") { label.text.contains("4000") }
        assertEquals("PhotoCapture", cam.workMode())
    }

    @Test
    fun lowBatteryEventShowsAndClosesTheScreen() {
        // Per the assertions below, the event sent here must finish the screen, show the
        // low-battery toast and power the camera off.
        cam.sendEvent(6)
        waitFor("screen closed") { activity.isFinishing }
        assertEquals("Camera battery low, powering off", ShadowToast.getTextOfLatestToast())
        waitFor("camera off") { cam.isPoweredOff() }
    }

    @Test
    fun batteryIconFollowsCameraLevel() {
        cam.setBatteryLevel(1)
        // Eight seconds of virtual time let the screen pick up the new level before the icon
        // resource is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitFor("level 1 icon") {
            shadowOf(view<BatteryLevelView>(R.id.viewIconBattery).drawable).createdFromResId == R.drawable.icon_battery_state_1
        }
    }

    @Test
    fun exitConfirmPowersCameraOff() {
        onExitDialog { exits ->
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.viewActionConfirm)!!.performClick()
            waitFor("camera off and exit") { cam.isPoweredOff() && exits.isNotEmpty() }
        }
        assertEquals("Camera powered off", ShadowToast.getTextOfLatestToast())
    }

    /** Opens the exit dialog with the Wi-Fi gateway at the camera, then runs [block] with System.exit blocked and noted. */
    private fun onExitDialog(block: (exits: List<Int>) -> Unit) {
        // The power-off asks the Wi-Fi gateway which camera is connected.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setNetworkInfo(
            ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(DhcpInfo().apply {
            gateway = HOST.split(".").reversed().fold(0) { acc, b -> acc shl 8 or b.toInt() }
        })
        // Advances two seconds of virtual time, so pending main-looper work has run before back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activity.onBackPressed()
        val exits = CopyOnWriteArrayList<Int>()
        System.setSecurityManager(object : SecurityManager() {
            // Left empty so that every other permission check passes, including the one for
            // removing this manager in finally.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                // Throwing stops the exit so the test JVM survives, and the recorded status is
                // what the block waits on.
                throw SecurityException("exit $status")
            }
        })
        try {
            block(exits)
        } finally {
            // Restored even if the block fails, so System.exit behaves normally again afterwards.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun aModeItemTakesAColorBeforeItHasAnIcon() {
        val item = cn.renvofen.caeuicore.widget.ItemView(activity)
        item.setColor(android.graphics.Color.RED)
        // Child 1 of the ItemView is its label, and the color must reach it even though no icon
        // was set.
        assertEquals(android.graphics.Color.RED, (item.getChildAt(1) as TextView).currentTextColor)
    }

    @Test
    fun theShutterProgressRingKeepsItsColorInLandscape() {
        val shutter = view<ShutterActionButton>(R.id.viewActionShutter)
        shutter.isCapture = true
        shutter.progressStyle = true
        shutter.max = 100
        shutter.progress = 50
        RuntimeEnvironment.setQualifiers("+land")
        // Applies the landscape qualifier to the running activity through the controller.
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        shadowOf(Looper.getMainLooper()).idle()
        val arcColors = mutableListOf<Int>()
        // A Canvas that records the paint color of each arc drawn; the assertion expects exactly
        // one arc, and it must be white.
        shutter.draw(object : android.graphics.Canvas() {
            override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float,
                                 sweepAngle: Float, useCenter: Boolean, paint: android.graphics.Paint) {
                arcColors.add(paint.color)
            }
        })
        assertEquals(listOf(android.graphics.Color.WHITE), arcColors)
    }

    @Test
    fun aSecondExitConfirmWhileThePowerOffRunsSendsNoSecondPowerOff() {
        onExitDialog { exits ->
            val confirm = ShadowDialog.getLatestDialog().findViewById<View>(R.id.viewActionConfirm)!!
            confirm.performClick()
            confirm.performClick()
            waitFor("camera off and exit") { cam.isPoweredOff() && exits.isNotEmpty() }
            // Extra real and virtual time give a late second PowerOff the chance to reach the
            // camera before the requests are counted.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(1, cam.requests().count { it.contains("PowerOff") })
    }
}
