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
    private val results = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        Bluetooth.closeGatt()
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun show() {
        dialog = BluetoothListDialog2().apply {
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
        assertEquals("Hunting-01", row.findViewById<TextView>(R.id.viewTextName)!!.text.toString())
        assertEquals(cam.address(), row.findViewById<TextView>(R.id.viewTextMac)!!.text.toString())
    }

    @Test
    fun turnOnWifiCompletesTheHandshakeCountsDownAndGoesToWifiSettings() {
        cam.start()
        show()
        pickCamera()
        view<View>(R.id.viewOptActionTurnOnWifi).performClick()
        idle(1500)
        assertTrue(cam.isWifiOn)
        val title = view<TextView>(R.id.viewWifiStartingTextTitle).text.toString()
        assertTrue(title, title.startsWith(context.getString(R.string.wait_wifi_open)) && title.endsWith(" Sec)"))
        assertTrue(title, title.contains("Wi-Fi activated"))
        idle(16_000)
        assertEquals(listOf(true), results)
    }

    @Test
    fun aWrongAnswerToTheHandshakeGivesTheFailureMessage() {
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
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    }
}
