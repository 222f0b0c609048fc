/*
 * Scans for nearby Bluetooth devices through DeviceBleViewModel and lists them in a centered
 * dialog, where picking one lets the user either start the device's Wi-Fi or rename it over BLE.
 * onCreateDialog inflates the layout, binds the views in initListener, sizes the window and starts
 * the search. The view model then reports back through the Event callbacks implemented here, which
 * switch panels, update countdown text and close the dialog. A tapped row's name and mac are kept
 * in curModifyData for the option and rename panels. Closing paths end in dismiss, which cancels
 * the rename timeout, stops the countdown and hands bleCmdSendSuccess to resultCallback.
 */
package cn.renvofen.acase.ui.ble

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.acase.R
import cn.renvofen.caeuicore.toast

import m.mifan.ble.openBluetooth

class BluetoothListDialog : DialogFragment(), DeviceBleViewModel.Event {
  interface OnOpenWifiListener {
    fun onOpenWifi(name: String, address: String)
  }

  interface OnCancelListener {
    fun onCancel()
  }

  /**
   * Filled from the display metrics in onCreateDialog; only the width is used, to size the window.
   */
  private var mScreenDensity: Float = 0f
  private var mScreenHeight = 0
  private var mScreenWidth = 0

  /**
   * Set on show and onResume and cleared on hide and onPause, so hideDialog does nothing while the
   * fragment is paused.
   */
  private var isShow = false
  /**
   * Stays false unless onConnectedDevice reports success, so closing before any result reports
   * false.
   */
  private var bleCmdSendSuccess = false

  /**
   * Called only after a successful Wi-Fi command outside rename mode, and cleared in dismiss so it
   * cannot fire after the dialog closes.
   */
  private var onOpenWifiListener: (() -> Unit)? = null
  /**
   * Called from dismiss and then cleared, so each callback set here receives at most one result.
   */
  private var resultCallback: ((Boolean) -> Unit)? = null

  fun setOnOpenWifiListener(listener: () -> Unit) {
    this.onOpenWifiListener = listener
  }

  fun setResultCallback(callback: (Boolean) -> Unit) {
    Log.d("112121->", "setOnCancelListener方法")
    this.resultCallback = callback
  }

  /**
   * Compared case-insensitively in onDeviceFound.
   */
  private val blePreName = "Sulong"

  private lateinit var contentView: View

  private lateinit var adapter: DeviceListAdapter
  private lateinit var recycleBluetooth: RecyclerView
  private lateinit var tvCancel: TextView
  private lateinit var viewLoading: ProgressBar
  private lateinit var viewTitle: TextView
  private lateinit var viewModifyNamePanel: View
  private lateinit var viewOptionPanel: View
  private lateinit var viewEditName: EditText
  private lateinit var viewTextTips: TextView
  private lateinit var viewConnectingViewGroup: View
  private lateinit var viewSendInstruction: TextView
  private lateinit var viewSecondLoading: View
  private lateinit var viewSecondButtonCancel: View
  private lateinit var viewModifyLoadingPanel: View
  private lateinit var viewButtonModify: View
  private lateinit var viewButtonModifyCancel: View

  private var panelBluetoothSearchView: View? = null
  private var panelBluetoothOptView: View? = null
  private var panelWifiStartingView: View? = null
  private var bluetoothSearchLoadingView: View? = null

  /**
   * Null until a row is tapped; first fills the rename field and second is passed to the view
   * model as the mac, and the actions that read it do nothing while it is null.
   */
  private var curModifyData: Pair<String, String>? = null

  /**
   * Only the starting value that changeView shows before onChangeTimeNum sends live counts.
   */
  private var currentNum = 5

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = object : Dialog(requireActivity()) {
      // Back and a tap outside close through this fragment's dismiss, like every other path.
      override fun cancel() = this@BluetoothListDialog.dismiss()
    }
    contentView = View.inflate(requireContext(), R.layout.dialog_bluetooth_list, null)
    // The view model is built by reflection from its (LifecycleOwner, Context) constructor;
    // without that constructor getConstructor throws here and the dialog is never created.
    viewModel = DeviceBleViewModel::class.java.getConstructor(
      LifecycleOwner::class.java, Context::class.java
    ).newInstance(this, this.requireContext())
    // Must follow the inflate, because every view is looked up inside contentView.
    initListener()

    // Reset for each created dialog so a reused fragment does not report an earlier success.
    bleCmdSendSuccess = false

    // 指定是否有标题栏
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(contentView)
    dialog.setCanceledOnTouchOutside(true)

    //获得窗体的尺寸
    val dm = DisplayMetrics()
    this.requireActivity().windowManager.defaultDisplay.getMetrics(dm)
    mScreenDensity = dm.density
    mScreenHeight = dm.heightPixels
    mScreenWidth = dm.widthPixels

    val window: Window? = dialog.window
    window?.let {
      it.setBackgroundDrawable(
        ColorDrawable(
          resources.getColor(
            R.color.colorTrans
          )
        )
      )
      it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      val lp: WindowManager.LayoutParams = it.attributes
      lp.gravity = Gravity.CENTER
      // The dialog takes four fifths of the screen width, e.g. 1080 px wide gives 864 px.
      lp.width = mScreenWidth * 4 / 5
      it.attributes = lp
    }

    // initialize hands the view model this fragment as its Event sink after initListener has bound
    // the views those callbacks touch, and only then does searchDevice start reporting devices.
    viewModel.run {
      initialize(this@BluetoothListDialog)
      searchDevice()
    }
    return dialog
  }

  private lateinit var viewModel: DeviceBleViewModel

  private fun initListener() {
    // Each lookup is forced with !!, so a layout lacking any of these ids throws while the dialog
    // is built.
    viewConnectingViewGroup = contentView.findViewById(R.id.viewConnectingViewGroup)!!
    viewSendInstruction = contentView.findViewById(R.id.viewSendInstruction)!!
    viewSecondLoading = contentView.findViewById(com.fxtech.huncam.R.id.viewSecondLoading)!!
    viewSecondButtonCancel = contentView.findViewById(R.id.viewSecondButtonCancel)!!
    viewModifyNamePanel = contentView.findViewById(R.id.viewModifyNamePanel)!!
    viewOptionPanel = contentView.findViewById(R.id.viewOptionPanel)!!
    recycleBluetooth = contentView.findViewById(R.id.recycler_bluetooth)!!
    tvCancel = contentView.findViewById(R.id.bt_cancel)!!
    viewLoading = contentView.findViewById(R.id.pb_loading)!!
    viewTitle = contentView.findViewById(R.id.textView2)!!
    viewEditName = contentView.findViewById(R.id.viewEditName)!!
    viewTextTips = contentView.findViewById(com.fxtech.huncam.R.id.viewTextTips)!!
    viewButtonModify = contentView.findViewById(R.id.viewButtonModify)!!
    viewModifyLoadingPanel = contentView.findViewById(R.id.viewModifyLoadingPanel)!!
    viewButtonModifyCancel = contentView.findViewById(R.id.viewButtonModifyCancel)!!
    // The spinner stays up until the first device arrives or onDeviceSearch(false) hides it.
    viewLoading.visibility = View.VISIBLE
    adapter = DeviceListAdapter { device ->
      curModifyData = device
      showOptionPanel(true)
    }
    recycleBluetooth.layoutManager = LinearLayoutManager(context)
    recycleBluetooth.adapter = adapter
    // Starts disabled; the TextWatcher enables it only while the field holds text.
    viewButtonModify.isEnabled = false
    viewButtonModify.setOnClickListener {
      curModifyData?.let {
        viewModifyLoadingPanel.visibility = View.VISIBLE
        viewModifyLoadingPanel.removeCallbacks(bleNameModifyTimeout)
        // If no rename result arrives within 60 seconds, bleNameModifyTimeout reports failure;
        // removing first keeps just one pending timeout when the button is tapped repeatedly.
        viewModifyLoadingPanel.postDelayed(bleNameModifyTimeout, 60 * 1000)
        viewModel.modifyDeviceBleName(name = viewEditName.text.toString(), mac = it.second)
      }
    }
    viewEditName.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        viewButtonModify.isEnabled = s.isNotEmpty()
        // The tip appears from the tenth character on: 9 characters hide it, 10 show it.
        viewTextTips.visibility = if (viewEditName.text.length < 10) View.GONE else View.VISIBLE
      }

      override fun afterTextChanged(s: Editable?) {}
    })
    tvCancel.setOnClickListener {
      hideDialog()
    }
    viewSecondButtonCancel.setOnClickListener {
      hideDialog()
    }

    // Connects by the stored mac; progress and outcome come back through onConnectingDevice,
    // onChangeTimeNum and onConnectedDevice.
    contentView.findViewById<View>(R.id.viewActionOpenWifi)!!.setOnClickListener {
      showOptionPanel(false)
      curModifyData?.let {
        viewModel.connection(it.second)
      }
    }

    contentView.findViewById<View>(R.id.viewActionModifyBleName)!!.setOnClickListener {
      showOptionPanel(false)
      showModifyNamePanel(true)
    }

    contentView.findViewById<View>(R.id.viewActionCancel)!!.setOnClickListener {
      showOptionPanel(false)
    }
    viewButtonModifyCancel.setOnClickListener {
      showModifyNamePanel(false)
    }
  }

  private fun onActionExitClick() {
    showModifyNamePanel(false)
    showOptionPanel(false)
  }

  /**
   * A null fragmentManager throws through !!; isShow is set at once so a second call before
   * onResume does not show the fragment twice.
   */
  fun showDialog(fragmentManager: FragmentManager?) {
    if (!this.isShow) {
      this.show(fragmentManager!!, "TAG")
      this.isShow = true
    }
  }

  private fun hideDialog() {
    if (this.isShow) {
      this.dismiss()
      this.isShow = false
    }
  }

  override fun dismiss() {
    // Removed while the dialog is still attached; a rename timeout left pending would fire on the
    // closed dialog.
    if (this::viewModifyLoadingPanel.isInitialized) viewModifyLoadingPanel.removeCallbacks(bleNameModifyTimeout)
    dismissAllowingStateLoss()
    // The isInitialized checks let dismiss run even when onCreateDialog never finished building
    // the views and view model.
    if (this::viewModel.isInitialized) {
      viewModel.stopCountdown()
    }
    onOpenWifiListener = null
    // Runs after the fragment is dismissed and carries the last value onConnectedDevice stored.
    if (null != resultCallback) {
      resultCallback?.invoke(bleCmdSendSuccess)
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
    // Only the displayed name changes, and the mac is stored as found. For example, "Sulong01" or
    // "SULONG01" is shown as "Hunting01".
    val tipsName = if (name.startsWith(prefix = blePreName, true)) {
      name.replace(blePreName, "Hunting", true)
    } else {
      name
    }
    adapter.addDevice(name = tipsName, mac = mac)
    // The first device found hides the search spinner.
    if (viewLoading.visibility == View.VISIBLE) {
      viewLoading.visibility = View.GONE
    }
  }
  override fun checkDevicesIsEmpty() {
  }

  override fun onRelease() {
  }

  override fun onDeviceSearch(work: Boolean) {
    viewLoading.visibility = if (work) View.VISIBLE else View.GONE
  }

  override fun onBluetoothDisable() {
    // The result of this request returns in onActivityResult, which forwards it to the view model.
    openBluetooth(BLUETOOTH_OPEN_STATE)
  }

  override fun onBluetoothOpenFailed() {
    viewLoading.visibility = View.GONE
    // Not cancelable, so only OK closes it, and that also closes this dialog.
    AlertDialog.Builder(requireContext())
      .setMessage(R.string.tips_bluetooth_open_failed)
      .setCancelable(false)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        this.dismiss()
      }
      .show()
  }

  /**
   * true swaps the list, title, cancel button and spinner for the connecting group, false restores
   * them; the text starts as the instruction string plus a new line and "(5 Sec)".
   */
  private fun changeView(connecting: Boolean) {
    viewConnectingViewGroup.visibility = if (connecting) View.VISIBLE else View.GONE
    viewLoading.visibility = if (connecting) View.GONE else View.VISIBLE
    viewTitle.visibility = if (connecting) View.GONE else View.VISIBLE
    tvCancel.visibility = if (connecting) View.GONE else View.VISIBLE
    recycleBluetooth.visibility = if (connecting) View.GONE else View.VISIBLE
    viewSendInstruction.text = this.resources.getString(R.string.send_bluetooth_instruction)
      .plus("\n(").plus(this.currentNum).plus(" Sec)")
  }

  private fun showModifyNamePanel(show: Boolean) {
    viewModifyNamePanel.visibility = if (show) View.VISIBLE else View.GONE
    tvCancel.visibility = if (show) View.GONE else View.VISIBLE
    viewTitle.setText(if (show) R.string.text_modify_ble_name else R.string.bluetooth_list)
    // The field is prefilled only when the panel opens with a device picked, which also fires the
    // TextWatcher and enables the rename button.
    if (null != curModifyData && show) {
      viewEditName.setText(curModifyData?.first ?: "")
    }
  }

  private fun showOptionPanel(show: Boolean) {
    viewOptionPanel.visibility = if (show) View.VISIBLE else View.GONE
    tvCancel.visibility = if (show) View.GONE else View.VISIBLE
  }

  /**
   * isOpen picks the wait-for-Wi-Fi text with the count inline, else the send-instruction text
   * with the count on a new line; e.g. timeNum 3 ends either one with "(3 Sec)".
   */
  override fun onChangeTimeNum(isOpen: Boolean, timeNum: Int) {
    if (isOpen) {
      viewSendInstruction.text = this.resources.getString(R.string.wait_wifi_open)
        .plus("(").plus(timeNum).plus(" Sec)")
    } else {
      viewSendInstruction.text = this.resources.getString(R.string.send_bluetooth_instruction)
        .plus("\n(").plus(timeNum).plus(" Sec)")
    }
  }

  override fun onConnectingDevice() {
    changeView(true)
  }

  override fun onToConnectWifi() {
    this.dismiss()
  }

  /**
   * Rename mode or a failure closes the dialog, while a successful Wi-Fi command outside rename
   * mode only calls onOpenWifiListener and leaves it open; bleCmdSendSuccess is set first so
   * dismiss reports it.
   */
  override fun onConnectedDevice(failed: Boolean) {
    if (failed) {
      toast(R.string.tips_device_wifi_open_failed)
    }
    bleCmdSendSuccess = !failed
    if (!viewModel.isModifyDeviceBleName) {
      if (!failed) {
        onOpenWifiListener?.invoke()
      } else {
        this.dismiss()
      }
    } else {
      this.dismiss()
    }
  }

  /**
   * Reports a timeout through the same path as a real failed rename.
   */
  private val bleNameModifyTimeout = Runnable {
    onModifyBleNameComplete(true)
  }
  override fun onModifyBleNameComplete(failed: Boolean) {
    // Cancelling first keeps the timeout from reporting a second result after a real one; the
    // toast is still shown after dismiss.
    viewModifyLoadingPanel.removeCallbacks(bleNameModifyTimeout)
    this.dismiss()
    val tips = if (failed) {
      R.string.text_modify_ble_name_failed
    } else {
      R.string.text_modify_ble_name_success
    }
    toast(tips)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    viewModel.onBluetoothOpenStateResult(requestCode, resultCode)
  }

  // Panel-based layout parts; not wired into the dialog yet
  private fun setupBluetoothSearchPanel() {
    // Inflated with no parent and kept in panelBluetoothSearchView.
    val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_part_bluetooth_search, null, false)
    panelBluetoothSearchView = view
    view.findViewById<View>(R.id.viewBluetoothSearchActionCancel)!!.setOnClickListener {
      hideDialog()
    }
    view.findViewById<View>(R.id.viewBluetoothSearchActionSearch)!!.setOnClickListener {
    }
    bluetoothSearchLoadingView = view.findViewById(R.id.viewSearchLoading)
    // Replaces the adapter field; a row tap stores the device and passes a newly built option
    // panel to showPanel.
    adapter = DeviceListAdapter {
      curModifyData = it
      showPanel(setupBluetoothOptPanel())
    }
    val recyclerView = view.findViewById<RecyclerView>(m.mifan.acase.R.id.viewRecyclerView)!!
    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.adapter = adapter
  }

  /**
   * Returns the view and also keeps it in panelBluetoothOptView so its cancel action can pass it
   * to removePanel.
   */
  private fun setupBluetoothOptPanel(): View {
    val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_part_opt, null, false)
    panelBluetoothOptView = view
    view.findViewById<View>(R.id.viewOptActionCancel)!!.setOnClickListener {
      removePanel(panelBluetoothOptView)
    }
    view.findViewById<View>(R.id.viewOptActionTurnOnWifi)!!.setOnClickListener {
    }
    view.findViewById<View>(R.id.viewOptActionModifyName)!!.setOnClickListener {
    }
    return view
  }

  private fun setupWifiStartingPanel() {
    // Inflated with no parent and kept in panelWifiStartingView; its cancel action closes the
    // dialog through hideDialog.
    val view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_part_wifi_starting, null, false)
    panelWifiStartingView = view
    view.findViewById<View>(R.id.viewWifiStartingActionCancel)!!.setOnClickListener {
      hideDialog()
    }
    view.findViewById<View>(R.id.viewWifiStartingTextTitle)
  }

  private fun removePanel(view: View?) {
  }

  private fun showPanel(view: View) {
  }
}
