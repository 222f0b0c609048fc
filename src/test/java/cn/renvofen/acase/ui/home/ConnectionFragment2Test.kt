/*
 * Brings up MainActivity while JlCameraStandIn listens on the host named by the acase.camera.host
 * property, and the shadowed Wi-Fi reports that same host as its DHCP gateway. The tests then
 * check which screen appears and what the connect button does. Each test calls start() itself, so
 * a test can change the camera first, as the failure test does by stopping it. waitFor drives the
 * main looper while the camera's replies arrive on other threads. controlStarted consumes one
 * started-activity intent per call, which is why the connect made on arrival is drained before the
 * button is tested.
 */
package cn.renvofen.acase.ui.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import cn.renvofen.acase.MainActivity
import cn.renvofen.acase.R
import cn.renvofen.acase.ui.camera.ControlActivity
import java.nio.file.Files
import jlcamera.JlCameraStandIn
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The main screen against the stand-in camera, with the phone's Wi-Fi gateway at its address. */
@RunWith(RobolectricTestRunner::class)
class ConnectionFragment2Test {
    private val host = "127.0.9.1"
    private lateinit var cam: JlCameraStandIn
    private lateinit var main: MainActivity
    /**
     * A getter, so each read finds whatever fragment the container holds at that moment rather
     * than the one present when the test began.
     */
    private val screen get() = main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer)

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", host)
        // The camera serves from a new temporary directory and is running before any activity is
        // built.
        cam = JlCameraStandIn(host, Files.createTempDirectory("camera").toFile()).also { it.start() }
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Packs the four parts with the first in the lowest byte: parts 1, 2, 3, 4 give 1 + 2·256
        // + 3·65536 + 4·16777216 = 67305985. A last part of 128 or more makes the Int negative but
        // keeps the same four bytes.
        val b = host.split(".").map { it.toInt() }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(
            DhcpInfo().apply { gateway = b[0] or (b[1] shl 8) or (b[2] shl 16) or (b[3] shl 24) })
    }

    @After
    fun tearDown() {
        cam.stop()
        // Resets the case CaseManager holds, so the next test does not find the case chosen here.
        CaseManager.setCaseInstance(Chip.None)
    }

    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() runs create, start and resume; idling then runs the work they posted to the main
        // looper, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Throws IllegalStateException naming what was awaited once 10 seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees a given start only
     * once.
     */
    private fun controlStarted() = shadowOf(main).nextStartedActivity?.component?.className == ControlActivity::class.java.name

    @Test
    fun cameraWifiMovesMainToConnectionScreen2() {
        start()
        assertTrue(screen is ConnectionFragment2)
    }

    @Test
    fun connectRunsTheJlConnectSequenceAndOpensControl() {
        start()
        // Draining the arrival connect here keeps its ControlActivity start from satisfying the
        // wait after the click.
        waitFor("the connect on arrival") { controlStarted() }
        // Empties the log so the list below holds only the click's requests. Each entry is cut
        // before TimeDateYYMMDDhhmm=, so the request carrying the clock compares as "Setup?".
        cam.clearRequests()
        main.findViewById<View>(R.id.viewButtonConnection)!!.performClick()
        waitFor("ControlActivity") { controlStarted() }
        // The connect on arrival fetched the dictionary of this camera version, so this one skips it.
        assertEquals(listOf("SetMode?Setup", "Setup?GetMenuJson", "Setup?",
            "Misc?GetSD_Info", "SetMode?VideoCapture", "Setup?GetBatteryStatus"),
            cam.requests().map { it.substringBefore("TimeDateYYMMDDhhmm=") })
    }

    @Test
    fun connectWithTheCameraStoppedToastsFailureAndStays() {
        cam.stop()
        start()
        val failed = main.getString(R.string.case_connection_failed)
        waitFor("the failed connect on arrival") { ShadowToast.getTextOfLatestToast() == failed }
        // Clears the arrival toast, so the wait below can only succeed on a toast raised by the
        // click.
        ShadowToast.reset()
        main.findViewById<View>(R.id.viewButtonConnection)!!.performClick()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == failed }
        assertTrue(screen is ConnectionFragment2)
        // Drains every recorded start until nextStartedActivity returns null and checks that none
        // of them targets ControlActivity.
        assertFalse(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == ControlActivity::class.java.name })
    }
}
