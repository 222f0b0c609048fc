/*
 * Drives MainActivity under Robolectric through tab navigation and back, the permission request,
 * the bundled demo video with its fullscreen toggle, the debug button's media listing file, and
 * back handling while a BLE link is open. setUp sets acase.camera.host and then builds a fresh,
 * fully set-up activity for each test. The main, screen and view helpers read through the
 * controller, so after configurationChange they see whatever activity it holds.
 */
package cn.renvofen.acase

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import cn.renvofen.acase.ui.home.AboutFragment
import cn.renvofen.acase.ui.home.ConnectionFragment
import cn.renvofen.acase.ui.home.ConnectionFragment2
import cn.renvofen.acase.ui.home.LocalAlbumFragment
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import m.mifan.acase.jl.JLFileResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * Null until a fragment is in the container; tests compare its class to tell which screen is
     * shown.
     */
    private val screen: Fragment? get() = main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer)
    private fun <T : View> view(id: Int): T = main.findViewById<T>(id)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", "127.0.9.1")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun eachTabOpensItsFragmentAndBackLeavesConnectionScreen2() {
        val nav = view<BottomNavigationView>(R.id.viewBottomNav)
        // The pairs end on the connection tab, so the skip tap below starts from
        // ConnectionFragment; idle() lets each fragment transaction commit before its class is
        // read.
        for ((tab, screenClass) in listOf(R.id.localAlbumFragment to LocalAlbumFragment::class.java,
                R.id.aboutFragment to AboutFragment::class.java, R.id.connectionFragment to ConnectionFragment::class.java)) {
            nav.selectedItemId = tab
            idle()
            assertEquals(screenClass, screen!!.javaClass)
        }
        view<View>(R.id.viewButtonSkip).performClick()
        idle()
        assertTrue(screen is ConnectionFragment2)
        // Back pops ConnectionFragment2 and returns to ConnectionFragment instead of leaving the
        // activity.
        main.onBackPressed()
        idle()
        assertTrue(screen is ConnectionFragment)
    }

    @Test
    fun deniedPermissionOpensTheAppSettingsPage() {
        // The request is made during setup, before the test body runs; code 6 and this permission
        // order are what the activity asks with.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(6, request.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // One permission granted and one denied is enough for the activity to open its application
        // details settings page, whose data URI is package: followed by the application id.
        main.onRequestPermissionsResult(6, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:cn.renvofen.acase", settings.dataString)
    }

    @Test
    fun demoVideoPlaysTheBundledClipAndFullscreenTurnsToLandscapeAndBack() {
        view<View>(R.id.viewDemoVideoPlayButton).performClick()
        val playerView = view<PlayerView>(R.id.viewDemoVideoPlayer)
        val player = playerView.player as SimpleExoPlayer
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.demo), player.currentMediaItem!!.playbackProperties!!.uri)
        val end = System.currentTimeMillis() + 10_000
        // The player prepares away from the main looper, so the loop idles and sleeps in real
        // time, for up to 10 s, until tracks appear or an error is set.
        while (player.currentTrackGroups.isEmpty && player.playerError == null && System.currentTimeMillis() < end) {
            idle(); Thread.sleep(20)
        }
        assertEquals("video/avc", player.currentTrackGroups.get(0).getFormat(0).sampleMimeType)
        // The bundled clip is H.264 (video/avc) and lasts 1000 ms; the cover view is hidden once
        // it plays.
        assertEquals(1000L, player.duration)
        assertEquals(View.GONE, view<View>(R.id.viewDemoVideoCover).visibility)

        val fullscreen = playerView.findViewById<View>(R.id.exo_fullscreen)!!
        fullscreen.performClick()
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.requestedOrientation)
        // The fullscreen button only requests an orientation; Robolectric does not rotate by
        // itself, so the test switches the qualifiers and delivers the configuration change that
        // hides the bottom nav and title bar.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(View.GONE, view<View>(R.id.viewBottomNav).visibility)
        assertEquals(View.GONE, view<View>(R.id.viewTitleBar).visibility)

        // The same button toggles back to portrait, and the bars return after the portrait change.
        fullscreen.performClick()
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertEquals(View.VISIBLE, view<View>(R.id.viewBottomNav).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.viewTitleBar).visibility)
    }

    @Test
    fun debugButtonWritesTheMediaListingFile() {
        val dir = File("/sdcard")
        // File("/sdcard") is a path on the machine running the test; made records whether the test
        // created it, so finally removes the directory only in that case.
        val made = dir.mkdirs()
        // Deleted first so a file left by an earlier run cannot satisfy the check.
        val file = File(dir, "aaaa_jl_medias.data").apply { delete() }
        try {
            view<View>(R.id.viewButtonDebug).performClick()
            // The file holds exactly JLFileResponse.strings.toString(), and a toast reading done
            // follows the write.
            assertEquals(JLFileResponse.strings.toString(), file.readText())
            assertEquals("done", ShadowToast.getTextOfLatestToast())
        } finally {
            file.delete()
            if (made) dir.delete()
        }
    }

    @Test
    fun backInFullscreenOnlyLeavesFullscreenAndKeepsTheCameraLinkOpen() {
        val adapter = (main.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val cam = blecamera.BleCameraStandIn("AA:BB:CC:DD:EE:03", "Sulong-03").start()
        try {
            // The link is opened through m.mifan.ble.Bluetooth directly, with the camera's
            // service, write and notify UUIDs, not through the activity's screens.
            m.mifan.ble.Bluetooth(main).apply {
                setUUID(blecamera.BleCameraStandIn.SERVICE.toString(), blecamera.BleCameraStandIn.WRITE.toString(),
                    blecamera.BleCameraStandIn.NOTIFY.toString())
            }.connection(cam.address())
            idle()
            val gatt = shadowOf(adapter.getRemoteDevice(cam.address())).bluetoothGatts.last()
            assertTrue(shadowOf(gatt).isConnected)
            view<PlayerView>(R.id.viewDemoVideoPlayer).findViewById<View>(R.id.exo_fullscreen)!!.performClick()
            assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.requestedOrientation)
            // Back while fullscreen only restores portrait: the screen stays ConnectionFragment
            // and the GATT is neither closed nor disconnected.
            main.onBackPressed()
            idle()
            assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.requestedOrientation)
            assertTrue(screen is ConnectionFragment)
            assertTrue(!shadowOf(gatt).isClosed && shadowOf(gatt).isConnected)
        } finally {
            // Called in finally, so the link is closed even when an assertion fails; idle() runs
            // anything the close posts.
            m.mifan.ble.Bluetooth.closeGatt()
            idle()
        }
    }
}
