/*
 * Scans for nearby Bluetooth devices, lists them, and lets the user pick one to either switch on
 * its Wi-Fi through a Bluetooth command or rename it. All panels live in one FrameLayout:
 * showPanel hides the current children and adds the new panel on top, and removePanel drops a
 * panel and shows the first remaining child. DeviceBleViewModel drives the flow through the Event
 * callbacks below, such as devices found, search state, countdown ticks, connect result and rename
 * result. onCreateDialog must run first, because it creates the container, view model and adapter
 * that the callbacks use. The close paths in this class end in dismiss, which cancels the rename
 * timeout, stops the countdown and reports bleCmdSendSuccess once to resultCallback.
 */
package cn.renvofen.acase.ui.ble

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.acase.R
import cn.renvofen.caeuicore.toast

import m.mifan.ble.openBluetooth

class BluetoothListDialog2 : DialogFragment(), DeviceBleViewModel.Event {

    /**
     * Only names starting with this prefix, ignoring case, are rewritten in onDeviceFound.
     */
    private val blePreName = "Sulong"
    /**
     * Guards showDialog and hideDialog against repeated calls; onResume and onPause also keep it
     * in step with the lifecycle.
     */
    private var isShow = false

    private lateinit var viewModel: DeviceBleViewModel
    private lateinit var adapter: DeviceListAdapter
    private lateinit var containerView: ViewGroup
    private lateinit var bluetoothSearchLoadingView: View

    private var resultCallback: ((Boolean) -> Unit)? = null        // 结果回调
    private var onOpenWifiListener: (() -> Unit)? = null            // 打开Wi-Fi

    /**
     * Set only by onConnectedDevice, and cleared at creation and by the Wi-Fi starting panel's
     * cancel; dismiss hands it to resultCallback.
     */
    private var bleCmdSendSuccess = false           // 是否通过蓝牙命令打开Wi-Fi模块
    /**
     * Filled by a tap on a list row; its second element is what connection and modifyDeviceBleName
     * receive. While null, turnOnWifi and modifyName make no view model call.
     */
    private var curModifyData: Pair<String, String>? = null

    private var viewWifiStartingTextTitle: TextView? = null
    private var panelBluetoothSearchView: View? = null
    private var panelBluetoothOptView: View? = null
    private var panelWifiStartingView: View? = null

    fun setOnOpenWifiListener(listener: (() -> Unit)) {
        onOpenWifiListener = listener
    }

    fun setResultCallback(callback: (Boolean) -> Unit) {
        Log.d("112121->","setOnCancelListener方法")
        resultCallback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : Dialog(requireActivity(), R.style.ThemeDialogStyle) {
            // Back and a tap outside close through this fragment's dismiss, like every other path.
            override fun cancel() = this@BluetoothListDialog2.dismiss()
        }

        containerView = FrameLayout(requireContext())
        // Built by reflection with a (LifecycleOwner, Context) constructor; if the view model has
        // no such constructor, this throws at runtime.
        viewModel = DeviceBleViewModel::class.java.getConstructor(
            LifecycleOwner::class.java,
            Context::class.java
        ).newInstance(this, requireContext())
        // Reset so each new dialog reports false until a connect succeeds.
        bleCmdSendSuccess = false

        // The search panel is set up before the view model starts, because it creates the adapter
        // and loading view that onDeviceFound and onDeviceSearch use.
        showPanel(setupBluetoothSearchPanel())
        viewModel.initialize(this)
        viewModel.searchDevice()

        dialog.setContentView(containerView)

        return dialog
    }

    override fun checkDevicesIsEmpty() {
        // The view model calls this when a search ends; with no rows, the user is told to power on
        // the device and the dialog closes.
        if (adapter.isEmpty()) {
            toast(R.string.text_nearby_turned_on)
            hideDialog()
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        if (!isShow) {
            show(fragmentManager, "TAG")
            isShow = true
        }
    }

    private fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    override fun dismiss() {
        // Removed while the dialog is still attached; a rename timeout left pending would fire on
        // the closed dialog.
        if (::containerView.isInitialized) containerView.removeCallbacks(bleNameModifyTimeout)
        // Allowing state loss avoids an exception when dismiss comes after the activity has saved
        // its state.
        dismissAllowingStateLoss()
        if (::viewModel.isInitialized) {
            viewModel.stopCountdown()
        }
        onOpenWifiListener = null
        // The callback fires at most once and is then cleared, so a later dismiss, for example
        // from a late rename reply, reports nothing again.
        resultCallback?.let {
            it.invoke(bleCmdSendSuccess)
            resultCallback = null
        }
    }

    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
    }

    override fun onDeviceFound(name: String, mac: String) {
        // The prefix check and the replacement both ignore case. For example, "Sulong-01" and
        // "SULONG-01" are listed as "Hunting-01".
        val replaceName = if (name.startsWith(blePreName, true)) {
            name.replace(blePreName, "Hunting", true)
        } else {
            name
        }
        adapter.addDevice(replaceName, mac)
        // The first result hides the spinner, even if the search is still running.
        if (bluetoothSearchLoadingView.visibility == View.VISIBLE) {
            bluetoothSearchLoadingView.visibility = View.GONE
        }
    }

    override fun onDeviceSearch(work: Boolean) {
        bluetoothSearchLoadingView.visibility = if (work) View.VISIBLE else View.GONE
    }

    override fun onBluetoothDisable() {
        // The answer to the enable request comes back in onActivityResult under this request code.
        openBluetooth(BLUETOOTH_OPEN_STATE)
    }

    override fun onBluetoothOpenFailed() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.tips_bluetooth_open_failed)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> dismiss() }
            .show()
    }

    override fun onChangeTimeNum(isOpen: Boolean, timeNum: Int) {
        viewWifiStartingTextTitle?.let {
            if(isOpen){
                // The seconds count is appended to the text, for example "(5 Sec)"; isOpen picks
                // which message is shown.
                it.text ="${ resources.getString(R.string.wait_wifi_open)}" + "($timeNum Sec)"
            }else{
                it.text =  "${resources.getString(R.string.text_wifi_starting)}" + "($timeNum Sec)"
            }
        }
    }

    override fun onToConnectWifi() {
        if (!bleCmdSendSuccess) {
            toast(R.string.tips_device_wifi_open_failed)
        }
        dismiss()
    }

    override fun onConnectedDevice(failed: Boolean) {
        if (failed) {
            toast(R.string.tips_device_wifi_open_failed)
        }
        // Success is recorded before dismiss, so the result callback sees it.
        bleCmdSendSuccess = !failed
        // After a rename, or after a failure, the dialog closes; only a successful Wi-Fi connect
        // hands off to onOpenWifiListener, and the dialog stays open.
        if (viewModel.isModifyDeviceBleName || failed) {
            dismiss()
        } else {
            onOpenWifiListener?.invoke()
        }
    }

    override fun onConnectingDevice() {
    }

    // Treats a rename without a reply in time as failed
    private val bleNameModifyTimeout = Runnable { onModifyBleNameComplete(true) }
    override fun onModifyBleNameComplete(failed: Boolean) {
        // Cancelling the pending timeout here stops it from reporting failure after a real reply
        // has arrived.
        containerView.removeCallbacks(bleNameModifyTimeout)
        dismiss()
        val toastStringId = if (failed) {
            R.string.text_modify_ble_name_failed_new
        } else {
            R.string.text_modify_ble_name_success_new
        }
        toast(toastStringId)
    }

    override fun onRelease() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the view model can resume the search once Bluetooth is on.
        viewModel.onBluetoothOpenStateResult(requestCode, resultCode)
    }

    /**
     * Only the first remaining child is made visible. For example, with search, options and rename
     * panels stacked, removing the rename panel shows the search panel while the options panel
     * stays hidden.
     */
    private fun removePanel(view: View?) {
        containerView.removeView(view)
        containerView.children.let { children ->
            for (view in children) {
                view.visibility = View.VISIBLE
                break
            }
        }
    }

    private fun showPanel(view: View) {
        containerView.children.let { children ->
            for (view in children) {
                view.visibility = View.GONE
            }
        }
        // Each panel fills the container, so only the visible one is seen.
        containerView.addView(
            view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    private fun setupBluetoothSearchPanel(): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_part_bluetooth_search,
            null,
            false
        )
        panelBluetoothSearchView = view
        view.findViewById<View>(R.id.viewBluetoothSearchActionCancel)!!.setOnClickListener {
            hideDialog()
        }
        bluetoothSearchLoadingView = view.findViewById(R.id.viewSearchLoading)!!
        view.findViewById<View>(R.id.viewBluetoothSearchActionSearch)!!.setOnClickListener {
            // A tap while a search is running is ignored, so searches do not overlap.
            if (bluetoothSearchLoadingView.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            bluetoothSearchLoadingView.visibility = View.VISIBLE
            // The list is cleared before the new search so that old rows are not shown again.
            adapter.clear()
            viewModel.reSearchDevice()
        }
        // A row tap stores the device pair and opens the options panel on top of the list.
        adapter = DeviceListAdapter {
            this.curModifyData = it
            showPanel(setupBluetoothOptPanel())
        }
        val viewRecyclerView = view.findViewById<RecyclerView>(m.mifan.acase.R.id.viewRecyclerView)!!
        viewRecyclerView.layoutManager = LinearLayoutManager(context)
        viewRecyclerView.adapter = adapter
        // This hook runs when the search panel is built and again when the options or rename panel
        // is cancelled back to it.
        panelSearchShow?.invoke()
        return view
    }
    var panelSearchShow:(()->Unit)? = null
    /**
     * This hook runs each time an options panel is built.
     */
    var panelOptShow:(()->Unit)? = null
    private fun setupBluetoothOptPanel(): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_part_opt,
            null,
            false
        )
        panelBluetoothOptView = view
        view.findViewById<View>(R.id.viewOptActionCancel)!!.setOnClickListener {
            // The stored panel is removed, which brings the search list back into view.
            removePanel(panelBluetoothOptView)
            panelSearchShow?.invoke()
        }
        view.findViewById<View>(R.id.viewOptActionTurnOnWifi)!!.setOnClickListener {
            turnOnWifi()
        }
        view.findViewById<View>(R.id.viewOptActionModifyName)!!.setOnClickListener {
            showPanel(setupModifyNamePanel())
        }
        panelOptShow?.invoke()
        return view
    }

    private fun setupWifiStartingPanel(): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_part_wifi_starting,
            null,
            false
        )

        panelWifiStartingView = view
        view.findViewById<View>(R.id.viewWifiStartingActionCancel)!!.setOnClickListener {
            // Cleared so that cancelling here reports false, even if a connect had already
            // succeeded.
            bleCmdSendSuccess = false
            hideDialog()
        }
        // The countdown in onChangeTimeNum writes to this title; until this panel exists, those
        // ticks change nothing.
        viewWifiStartingTextTitle = view.findViewById(R.id.viewWifiStartingTextTitle)
        return view
    }


    private fun setupModifyNamePanel(): View {
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_part_modify_name,
            null,
            false
        )
        view.findViewById<View>(R.id.viewModifyActionCancel)!!.setOnClickListener {
            removePanel(view)
            panelSearchShow?.invoke()
        }

        val modifyButton = view.findViewById<View>(R.id.viewModifyActionModifyName)!!
        val textTips = view.findViewById<TextView>(com.fxtech.huncam.R.id.viewTextTips)!!
        val editName = view.findViewById<EditText>(R.id.viewModifyEditName)!!
        val loadingView = view.findViewById<View>(m.mifan.acase.R.id.viewLoading)!!
        editName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty name keeps the button disabled.
                modifyButton.isEnabled = s.isNotEmpty()
                // The tip appears from ten characters up: nine are hidden, ten are shown.
                textTips.visibility = if (editName.text.length < 10) View.GONE else View.VISIBLE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        modifyButton.setOnClickListener {
            // The spinner stays up until onModifyBleNameComplete closes the dialog.
            loadingView.visibility = View.VISIBLE
            modifyName(editName.text.toString())
        }

        return view
    }

    private fun turnOnWifi() {
        // The starting panel is shown even when no device is stored.
        showPanel(setupWifiStartingPanel())
        curModifyData?.let {
            viewModel.connection(it.second)
        }
    }

    private fun modifyName(newName: String) {
        curModifyData?.let {
            // Removing the earlier timeout first means repeated taps restart the ten-second window
            // rather than stacking timers.
            containerView.removeCallbacks(bleNameModifyTimeout)
            containerView.postDelayed(bleNameModifyTimeout, 10 * 1000)
            viewModel.modifyDeviceBleName(newName, it.second)
        }
    }
}
