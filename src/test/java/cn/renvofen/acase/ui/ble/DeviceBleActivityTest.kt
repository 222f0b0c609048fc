/*
 * Drives DeviceBleActivity under Robolectric against a BleCameraStandIn camera seen through an
 * enabled shadow Bluetooth adapter. Each test enables the adapter, starts the camera, builds the
 * activity and idles the main looper so the scan result is a list row before any tap. Timed steps
 * are then reached by advancing the virtual clock with idleFor. tearDown closes the GATT
 * connection and drains the looper, so no connection or posted callback carries into the next
 * test.
 */
package cn.renvofen.acase.ui.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import blecamera.BleCameraStandIn
import cn.renvofen.acase.R
import java.time.Duration
import m.mifan.ble.Bluetooth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceBleActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Bluetooth.closeGatt()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingTheCameraTurnsOnItsWifiAndGoesToWifiSettings() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Enabled before the activity is built, so the activity starts with Bluetooth on.
        shadowOf(adapter).setEnabled(true)
        val cam = BleCameraStandIn("AA:BB:CC:DD:EE:02", "Sulong-02").start()
        val activity = Robolectric.buildActivity(DeviceBleActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        activity.findViewById<RecyclerView>(R.id.viewRecyclerView)!!.getChildAt(0).performClick()
        // Advances the virtual clock 1.5 s so the work started by the tap can reach the camera
        // before its Wi-Fi state is checked.
        looper.idleFor(Duration.ofMillis(1500))
        assertTrue(cam.isWifiOn)
        val state = activity.findViewById<TextView>(R.id.viewTextOpenState)!!.text.toString()
        assertTrue(state, state.startsWith(context.getString(R.string.wait_wifi_open)))
        // A further 16 s of virtual time is what the test allows before it expects the system
        // Wi-Fi settings to be opened and the activity to be finishing.
        looper.idleFor(Duration.ofSeconds(16))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTapRightAfterAScanResultWaitsForTheListToLayOut() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        BleCameraStandIn("AA:BB:CC:DD:EE:02", "Sulong-02").start()
        val activity = Robolectric.buildActivity(DeviceBleActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val list = activity.findViewById<RecyclerView>(R.id.viewRecyclerView)!!
        val opening = activity.findViewById<android.view.View>(R.id.viewOpenLoading)!!
        // Another camera is found, and the first row is tapped before the list lays out again.
        activity.onDeviceFound("Sulong-03", "AA:BB:CC:DD:EE:03")
        // This tap lands before the list has laid out again, and it must not start opening, so the
        // loading view stays GONE.
        list.getChildAt(0).performClick()
        assertEquals(android.view.View.GONE, opening.visibility)
        // Once the looper runs the layout, both cameras are rows, and a tap on the first one does
        // start opening.
        looper.idle()
        assertEquals(2, list.childCount)
        list.getChildAt(0).performClick()
        assertEquals(android.view.View.VISIBLE, opening.visibility)
    }
}
