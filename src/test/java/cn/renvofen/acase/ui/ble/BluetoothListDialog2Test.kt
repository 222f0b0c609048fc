/*
 * Tests the camera list dialogs and m.mifan.ble.Bluetooth under Robolectric. Dialog tests run
 * against a started BleCameraStandIn: show() opens a non-cancelable BluetoothListDialog2 on a bare
 * FragmentActivity, results gathers each value the result callback gives, view() finds shown views
 * in the dialog's window, and idle(ms) moves the main looper's clock so handshakes, countdowns and
 * toasts happen. The lower tests call Bluetooth directly on devices built by device(), whose GATT
 * connections are intercepted. tearDown closes any GATT after every test.
 */
package cn.renvofen.acase.ui.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import blecamera.BleCameraStandIn
import cn.renvofen.acase.R
import java.time.Duration
import m.mifan.ble.Bluetooth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothListDialog2Test {
    private val context = RuntimeEnvironment.getApplication()
    private val cam = BleCameraStandIn("AA:BB:CC:DD:EE:01", "Sulong-01")
    private lateinit var screen: FragmentActivity
    private lateinit var dialog: BluetoothListDialog2
    /**
     * Each flow is expected to report exactly once, so tests compare the whole list, such as
     * listOf(true).
     */
    private val results = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Every test starts with the adapter enabled; the tests about a disabled adapter switch it
        // off themselves.
        shadowOf(adapter).setEnabled(true)
        screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        Bluetooth.closeGatt()
        // closeGatt is called on the class, not on one test's object, so it runs after every test;
        // idle(0) then runs what the close posted.
        idle(0)
    }

    /**
     * idleFor moves the looper clock forward by ms and runs each task due by then; with 0 it runs
     * only tasks already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun show() {
        dialog = BluetoothListDialog2().apply {
            // Not cancelable, unlike the dialogs in the two back-press tests, which keep the
            // default.
            isCancelable = false
            setResultCallback { results.add(it) }
            showDialog(screen.supportFragmentManager)
        }
        idle(0)
    }

    private fun <T : View> view(id: Int): T {
        val root = dialog.requireDialog().window!!.decorView
        val found = mutableListOf<View>()
        fun walk(v: View) {
            // Only views that match and are shown count, so a view with the same id in a hidden
            // part of the window is passed over; first() throws when none is shown.
            if (v.id == id && v.isShown) found.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        @Suppress("UNCHECKED_CAST")
        return found.first() as T
    }

    /** Taps the first camera listed, which opens the options panel. */
    private fun pickCamera() {
        view<RecyclerView>(R.id.viewRecyclerView).getChildAt(0).performClick()
        idle(0)
    }

    @Test
    fun listsTheCameraUnderItsShownName() {
        cam.start()
        show()
        val row = view<RecyclerView>(R.id.viewRecyclerView).getChildAt(0)
        // The row's name differs from the name cam was built with, while the MAC text equals
        // cam.address().
        assertEquals("Hunting-01", row.findViewById<TextView>(R.id.viewTextName)!!.text.toString())
        assertEquals(cam.address(), row.findViewById<TextView>(R.id.viewTextMac)!!.text.toString())
    }

    @Test
    fun turnOnWifiCompletesTheHandshakeCountsDownAndGoesToWifiSettings() {
        cam.start()
        show()
        pickCamera()
        view<View>(R.id.viewOptActionTurnOnWifi).performClick()
        // 1.5 s of looper time covers the handshake, after which cam reports Wi-Fi on and the
        // title shows a countdown ending in Sec).
        idle(1500)
        assertTrue(cam.isWifiOn)
        val title = view<TextView>(R.id.viewWifiStartingTextTitle).text.toString()
        assertTrue(title, title.startsWith(context.getString(R.string.wait_wifi_open)) && title.endsWith(" Sec)"))
        assertTrue(title, title.contains("Wi-Fi activated"))
        // 16 more seconds let the countdown run out, after which the dialog has reported true
        // once.
        idle(16_000)
        assertEquals(listOf(true), results)
    }

    @Test
    fun aWrongAnswerToTheHandshakeGivesTheFailureMessage() {
        // With answerWrongly(true) the handshake fails: after 12 s Wi-Fi is still off, the failure
        // toast is shown and the result is false.
        cam.answerWrongly(true).start()
        show()
        pickCamera()
        view<View>(R.id.viewOptActionTurnOnWifi).performClick()
        idle(12_000)
        assertFalse(cam.isWifiOn)
        assertEquals(context.getString(R.string.tips_device_wifi_open_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(false), results)
    }

    @Test
    fun modifyNameWritesTheNewNameAndAnEmptyNameIsNotSent() {
        cam.start()
        show()
        pickCamera()
        view<View>(R.id.viewOptActionModifyName).performClick()
        idle(0)
        val button = view<View>(R.id.viewModifyActionModifyName)
        // The modify button stays disabled while the name field is empty and enables once it holds
        // text; 1.5 s covers the write, after which cam.name() is AB.
        assertFalse(button.isEnabled)
        view<EditText>(R.id.viewModifyEditName).setText("AB")
        assertTrue(button.isEnabled)
        button.performClick()
        idle(1500)
        assertEquals("AB", cam.name())
        assertEquals(context.getString(R.string.text_modify_ble_name_success_new), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(false)
        show()
        // With the adapter off, showing the list starts ACTION_REQUEST_ENABLE for a result from
        // the host activity.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    }

    @Test
    fun aDeviceWithoutTheCameraServiceReportsItsServicesWithoutCrashing() {
        val reported = mutableListOf<String>()
        val bluetooth = bluetooth(reported, mutableListOf())
        device("AA:BB:CC:DD:EE:09", java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"))
        bluetooth.connection("AA:BB:CC:DD:EE:09")
        idle(0)
        // Sorted because only which events arrive is checked, not their order: a device lacking
        // the camera service still gets connected and serviceEnable, and write then returns false.
        assertEquals(listOf("connected", "serviceEnable"), reported.sorted())
        assertFalse(bluetooth.write("00"))
    }

    @Test
    fun twoNotificationsInARowAreBothReceived() {
        val received = mutableListOf<ByteArray>()
        val bluetooth = bluetooth(mutableListOf(), received)
        val gatt = device("AA:BB:CC:DD:EE:0A", BleCameraStandIn.SERVICE)
        bluetooth.connection("AA:BB:CC:DD:EE:0A")
        idle(0)
        // single() also checks that exactly one GATT connection was made.
        val notify = gatt.single().getService(BleCameraStandIn.SERVICE)!!.getCharacteristic(BleCameraStandIn.NOTIFY)!!
        val callback = shadowOf(gatt.single()).gattCallback
        // As the system delivers them: the value is set on the shared characteristic, then the callback runs.
        for (value in listOf(byteArrayOf(1, 2), byteArrayOf(3, 4))) {
            notify.value = value
            // The shared characteristic's value is replaced before the first delivery is checked,
            // so the result matches only when each onReceive array keeps its own notification's
            // bytes.
            callback.onCharacteristicChanged(gatt.single(), notify, value)
        }
        idle(0)
        assertEquals(listOf(listOf<Byte>(1, 2), listOf<Byte>(3, 4)), received.map { it.toList() })
    }

    @Test
    fun scanningWithBluetoothOffFindsNothingAndEnds() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false) // the "Bluetooth scanning" setting is off too
        val reported = mutableListOf<String>()
        // scan is given 1000 with the adapter off and always-on scanning off; after 1000 ms of
        // looper time the only event is scanStop, with no scan result.
        bluetooth(reported, mutableListOf()).scan(BleCameraStandIn.SERVICE.toString(), 1000)
        idle(1000)
        assertEquals(listOf("scanStop"), reported)
    }

    /** A Bluetooth set up for the camera's UUIDs, noting what it reports. */
    private fun bluetooth(reported: MutableList<String>, received: MutableList<ByteArray>) = Bluetooth(context, object : Bluetooth.Event {
        override fun onScanResult(bluetooth: Bluetooth, result: android.bluetooth.le.ScanResult, results: List<android.bluetooth.le.ScanResult>) { reported.add("scanResult") }
        override fun onScanStop(bluetooth: Bluetooth, results: List<android.bluetooth.le.ScanResult>) { reported.add("scanStop") }
        override fun onConnected(bluetooth: Bluetooth) { reported.add("connected") }
        override fun onServiceEnable(bluetooth: Bluetooth) { reported.add("serviceEnable") }
        override fun onReceive(bluetooth: Bluetooth, data: ByteArray) { received.add(data) }
        override fun onConnectionFailed(bluetooth: Bluetooth) { reported.add("connectionFailed") }
        override fun onDisconnected(bluetooth: Bluetooth) { reported.add("disconnected") }
        override fun onWriteFailed(bluetooth: Bluetooth) { reported.add("writeFailed") }
    }).apply { setUUID(BleCameraStandIn.SERVICE.toString(), BleCameraStandIn.WRITE.toString(), BleCameraStandIn.NOTIFY.toString()) }

    /** A device that connects right away and offers [service] with the camera's notify characteristic; gives its GATT once connected to. */
    private fun device(address: String, service: java.util.UUID): List<android.bluetooth.BluetoothGatt> {
        val gatts = mutableListOf<android.bluetooth.BluetoothGatt>()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The interceptor runs when a connection to this address is opened; it gives the GATT a
        // service holding the notify characteristic with its CCCD descriptor and allows
        // notifications on it.
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            gatts.add(gatt)
            val notify = android.bluetooth.BluetoothGattCharacteristic(BleCameraStandIn.NOTIFY, android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            notify.addDescriptor(android.bluetooth.BluetoothGattDescriptor(BleCameraStandIn.CCCD, android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(android.bluetooth.BluetoothGattService(service, android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(notify) })
            shadowOf(gatt).allowCharacteristicNotification(notify)
            // The connection is completed by a posted task, so it lands on the next looper idle
            // instead of inside the connect call.
            android.os.Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
        }
        // Empty until that connection is made; callers read it after idle(0).
        return gatts
    }

    @Test
    fun backOnACancelableListClosesItAndReportsNoWifi() {
        cam.start()
        dialog = BluetoothListDialog2().apply {
            setResultCallback { results.add(it) }
            showDialog(screen.supportFragmentManager)
        }
        idle(0)
        // The default, cancelable dialog closes on back and reports false exactly once.
        dialog.requireDialog().onBackPressed()
        idle(0)
        assertEquals(listOf(false), results)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun backOnTheFirstListDialogClosesItAndReportsNoWifi() {
        cam.start()
        val first = BluetoothListDialog().apply {
            setResultCallback { results.add(it) }
            showDialog(screen.supportFragmentManager)
        }
        idle(0)
        // The first BluetoothListDialog behaves the same on back: it reports false and is no
        // longer added.
        first.requireDialog().onBackPressed()
        idle(0)
        assertEquals(listOf(false), results)
        assertFalse(first.isAdded)
    }
}
