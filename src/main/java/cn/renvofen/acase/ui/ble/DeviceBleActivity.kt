/*
 * Scans for nearby BLE devices, lists them and, when the user taps one, connects and counts down
 * until the device has either confirmed it opened its Wi-Fi or the time runs out. The activity
 * implements DeviceBleViewModel.Event: the view model calls back here for found devices, scan
 * state, connection outcome and each countdown tick, and the activity sends list taps and the
 * Bluetooth-enable result back to it. initialize must run before searchDevice, since every view
 * model call reports through the listener it stores. bleCmdSendSuccess, set by onConnectedDevice,
 * decides at the end of the countdown between the failure toast and the system Wi-Fi settings.
 */
package cn.renvofen.acase.ui.ble

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.NiceLinearLayoutManager
import kotlinx.android.synthetic.main.activity_device_ble.*
import m.mifan.ble.openBluetooth

class DeviceBleActivity : AppCompatActivity(), DeviceBleViewModel.Event {
    private lateinit var adapter: DeviceListAdapter
    private lateinit var viewModel: DeviceBleViewModel
    private var bleCmdSendSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_ble)
        adapter = DeviceListAdapter {
            // The adapter holds name-to-MAC pairs, so second is the MAC passed on to connect.
            viewModel.connection(it.second)
        }
        // The view model is built through its (LifecycleOwner, Context) constructor
        viewModel = DeviceBleViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java,
        ).newInstance(this, this)
        // Must come before searchDevice, which at once calls onBluetoothDisable or onDeviceSearch
        // on the stored listener; without it the lateinit listener throws.
        viewModel.initialize(this)
        viewRecyclerView.layoutManager = NiceLinearLayoutManager(this)
        viewRecyclerView.adapter = adapter
        viewModel.searchDevice()
        viewActionClose.setOnClickListener { onBackPressed() }
        viewButtonSearch.setOnClickListener {
            viewModel.searchDevice()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The view model acts only on the BLUETOOTH_OPEN_STATE request code and ignores any other.
        viewModel.onBluetoothOpenStateResult(requestCode, resultCode)
    }

    override fun onDeviceFound(name: String, mac: String) {
        adapter.addDevice(name, mac)
        // Only the first found device swaps the primary loading view for the secondary one; later
        // devices leave both views as they are.
        if (viewLoading.isVisible) {
            viewLoading.isGone = true
            viewSecondLoading.isVisible = true
        }
    }

    override fun onDeviceSearch(work: Boolean) {
        if (work) {
            viewLoading.isVisible = true
            viewSecondLoading.isGone = true
        } else {
            viewLoading.isGone = true
            viewSecondLoading.isGone = true
        }
        // The search button appears only when no scan is running and nothing was found, for
        // example when the scan stops with an empty list.
        viewButtonSearch.isVisible = !work && adapter.isEmpty()
    }

    override fun onBluetoothDisable() {
        // onActivityResult hands the outcome to the view model, which matches this request code.
        openBluetooth(BLUETOOTH_OPEN_STATE)
    }

    override fun onBluetoothOpenFailed() {
        viewLoading.isGone = true
        viewSecondLoading.isGone = true
        // The dialog cannot be cancelled, so the screen can only be left through OK, which
        // finishes it.
        AlertDialog.Builder(this)
            .setMessage(R.string.tips_bluetooth_open_failed)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .show()
    }

    override fun onConnectingDevice() {
        viewOpenLoading.isVisible = true
    }

    override fun onConnectedDevice(failed: Boolean) {
        // Read by onToConnectWifi when the countdown ends; once the device has confirmed, the view
        // model stops reporting link failures, so the value stays true.
        bleCmdSendSuccess = !failed
        if (failed) {
            viewOpenLoading.isGone = true
            toast(R.string.tips_device_wifi_open_failed)
        } else {
            viewSecondLoading2.isGone = true
            viewTextOpenState.setText(R.string.tips_device_wifi_activated)
        }
    }

    override fun onModifyBleNameComplete(failed: Boolean) {
        toast(
            if (failed) R.string.text_modify_ble_name_failed
            else R.string.text_modify_ble_name_success
        )
    }

    override fun onRelease() {
        // Leaves the screen the same way as the close button.
        onBackPressed()
    }

    override fun onChangeTimeNum(isOpen: Boolean, timeNum: Int) {
        // The state, then the seconds left.
        viewTextOpenState.text = getString(
            if (isOpen) R.string.wait_wifi_open else R.string.text_wifi_starting
        ) + "($timeNum Sec)"
    }

    override fun onToConnectWifi() {
        // Without the camera's confirmation the open failed; otherwise on to the Wi-Fi settings
        // to join the camera's hotspot.
        if (!bleCmdSendSuccess) {
            toast(R.string.tips_device_wifi_open_failed)
        } else {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        finish()
    }

    override fun checkDevicesIsEmpty() {

    }
}
