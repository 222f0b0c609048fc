/*
 * Runs JlCase against JlCameraStandIn, which answers at HOST from a fresh temporary media
 * directory and records each request it gets. Tests of suspend calls wrap in runBlocking. The
 * event test instead launches the event loop in GlobalScope and polls the main looper, because the
 * listener is called on the main thread. Request logs are compared in order, so they pin the exact
 * sequence of commands JlCase sends.
 */
package m.mifan.acase.jl

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.nio.file.Files
import jlcamera.JlCameraStandIn
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.ActionStop
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JlCaseTest {
    private lateinit var media: File
    private lateinit var cam: JlCameraStandIn

    @Before
    fun setUp() {
        // Set before any JlCase is made, so the case addresses the host the camera listens on.
        System.setProperty("acase.camera.host", HOST)
        media = Files.createTempDirectory("jlcase").toFile()
        cam = JlCameraStandIn(HOST, media).also { it.start() }
    }

    @After
    fun tearDown() {
        cam.stop()
        // Removes the temporary media directory the camera served from.
        media.deleteRecursively()
    }

    @Test
    fun connectToRunsTheConnectSequenceAndReturnsDeviceInfo() = runBlocking {
        // Battery level 2 comes back as capacity 2 in the returned info.
        cam.setBatteryLevel(2)
        val info = JlCase().connectTo()
        assertNotNull(info)
        assertEquals(Chip.Jl, info!!.chip)
        assertEquals("VideoCapture", info.modeValue)
        assertEquals(2, info.batteryInfo!!.capacity)
        // Each request is cut before TimeDateYYMMDDhhmm=, so the one carrying the clock compares
        // as "Setup?".
        val sent = cam.requests().map { it.substringBefore("TimeDateYYMMDDhhmm=") }
        assertEquals(
            listOf("SetMode?Setup", "Setup?GetMenuJson", "Setup?GetDicJson", "Setup?",
                "Misc?GetSD_Info", "SetMode?VideoCapture", "Setup?GetBatteryStatus"), sent)
        assertEquals("VideoCapture", cam.workMode())
    }

    @Test
    fun connectToFailsWhenTheCameraIsGone() = runBlocking {
        cam.stop()
        // With nothing listening, connectTo returns null rather than throwing.
        assertNull(JlCase().connectTo())
    }

    @Test
    fun compositeSettingsSendTheirPartsAndARefusalFails() = runBlocking {
        val case = JlCase()
        // A composite value is split on commas; its parts are sent first and the switch itself
        // last. For example, "1,00:00:10" sends TimeLapseHHMMSS=000010 and then TimeLapseMode=1.
        assertTrue(case.setParameterValue("TimeLapseMode", "1,00:00:10").success)
        // The password part is sent first, then false goes out as 0.
        assertTrue(case.setParameterValue("PasswordProtectionMode", "false,1234").success)
        // The times lose their colon: 09:11 and 12:11 become 0911 and 1211, sent before
        // TargetRecordingTime=0.
        assertTrue(case.setParameterValue("TargetRecordingTime", "0,09:11,12:11").success)
        assertEquals(
            listOf("Setup?TimeLapseHHMMSS=000010", "Setup?TimeLapseMode=1",
                "Setup?Password=1234", "Setup?PasswordProtectionMode=0",
                "Setup?TargetRecordingTimeStartHHMM=0911", "Setup?TargetRecordingTimeStopHHMM=1211",
                "Setup?TargetRecordingTime=0"), cam.requests())
        assertEquals("1234", cam.setting("Password"))
        cam.setRefuse("VideoResolution", true)
        // A refused setting reports success false rather than throwing.
        assertFalse(case.setParameterValue("VideoResolution", "1").success)
        try {
            // SerialNoEn with a single field must throw IllegalArgumentException; reaching the
            // next line means it did not.
            case.setParameterValue("SerialNoEn", "true")
            throw AssertionError("a value without its second field must be refused")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun deleteMediaFilesSendsEachFidFromTheDownloadUrl() = runBlocking {
        cam.fillSamples(3, 0)
        val case = JlCase()
        val paths = case.getMediaFiles(1, 0).map { it.path }
        assertEquals(3, paths.size)
        cam.clearRequests()
        val result = case.deleteMediaFiles(paths.take(2))
        assertEquals(listOf(true, true), paths.take(2).map { result[it] })
        // Each delete sends the text after the last "=" of the listed path, its fid, in the order
        // the paths were given.
        assertEquals(paths.take(2).map { "Storage?Delete=" + it.substringAfterLast("=") }, cam.requests())
        // Two of the three files are gone, so one photo remains.
        assertEquals(1, cam.photoCount())
    }

    @Test
    fun cameraEventsReachTheBoundListenerOnTheMainThread() {
        val case = JlCase()
        val got = mutableListOf<Any>()
        val owner = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        case.bindEvent(owner, object : Case.Event {
            override fun onShutterResult(result: Case.ShutterResult) { got.add(result) }
            override fun onLowBattery() { got.add("low") }
            override fun onBatteryLevelChange(level: Int) {}
            override fun onResolutionChange(new: String, mode: Int) {}
        })
        // startCameraEvent suspends while it listens, so it runs in GlobalScope and the test
        // thread stays free to poll.
        GlobalScope.launch { case.startCameraEvent() }
        // Events are sent only after the case has connected as an event client.
        waitFor { cam.eventClientCount() == 1 }
        cam.sendEvent(6)
        waitFor { got.size == 1 }
        cam.sendEvent(1)
        waitFor { got.size == 2 }
        case.stopCameraEvent()
        // Event 6 arrived as onLowBattery and event 1 as this ShutterResult, in the order they
        // were sent.
        assertEquals(listOf("low", Case.ShutterResult(ActionStop, false, 1, true)), got)
    }

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds, idling the main looper so posted listener calls run.
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A timeout does not throw in the loop; this final check is what fails the test.
        assertTrue(check())
    }

    companion object {
        const val HOST = "127.0.0.21"
    }

    @Test
    fun checkPreviewEnableKeepsPhotoAndVideoModeAndResetsAnyOther() = runBlocking {
        val case = JlCase()
        assertTrue(case.setWorkMode(m.mifan.acase.core.WorkMode(5, "PhotoCapture")).success)
        cam.clearRequests()
        // In PhotoCapture mode the check sends nothing and leaves the camera's mode as it was.
        case.checkPreviewEnable()
        assertEquals(listOf<String>(), cam.requests())
        assertEquals("PhotoCapture", cam.workMode())
        assertTrue(case.setWorkMode(m.mifan.acase.core.WorkMode(0, "Storage")).success)
        cam.clearRequests()
        case.checkPreviewEnable()
        // From Storage mode it resets the camera to VideoCapture with a single request.
        assertEquals(listOf("SetMode?VideoCapture"), cam.requests())
    }
}
