/*
 * Drives the screen shown before a camera is connected. It wires the connect, user-guide, skip and
 * demo-video controls, and implements the view model's Event callbacks so the model can report
 * loading, messages, location state and the connection outcome. A connect tap first asks the view
 * model to connect. When that returns false, the fragment checks location and Bluetooth, asks the
 * system to turn Bluetooth on if needed, and opens a Bluetooth device list whose panels move the
 * step label from 1 to 3. A successful pick sets pendingConnect and opens Wi-Fi settings, and
 * onResume retries the connection on return.
 */
package cn.renvofen.acase.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import cn.renvofen.acase.MainActivity
import cn.renvofen.acase.R
import cn.renvofen.acase.createLoadingDialog
import cn.renvofen.caeuicore.base.BaseFragment
import cn.renvofen.acase.ui.DemoVideoPlayer
import cn.renvofen.acase.ui.FullscreenChangeActivity
import cn.renvofen.acase.ui.ble.BLUETOOTH_OPEN_STATE
import cn.renvofen.acase.ui.ble.BluetoothListDialog
import cn.renvofen.acase.ui.ble.BluetoothListDialog2
import cn.renvofen.acase.ui.camera.ControlActivity
import cn.renvofen.acase.ui.home.viewmodel.ConnectionViewModel
import cn.renvofen.acase.ui.widget.StepPointView
import cn.renvofen.caeuicore.showNotConnectedTargetWifiDialog
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.PressTextView

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar

import kotlin.LazyThreadSafetyMode

import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.isDataEnable
import m.mifan.ble.openBluetooth

/**
 * 给未连接状态的页面
 */
class ConnectionFragment: BaseFragment(), ConnectionViewModel.Event {

    /**
     * Built by reflection in onViewInit through its (LifecycleOwner, Context) constructor; it is
     * lateinit, so reading it before onViewInit throws.
     */
    lateinit var viewModel: ConnectionViewModel
    /**
     * Created on the first onShowLoading call; NONE mode skips synchronization, so it is meant to
     * be used from one thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        createLoadingDialog(requireContext())
    }
    /**
     * Null until onViewInit; the safe calls let configuration changes run harmlessly before the
     * player exists.
     */
    private var demoVideoPlayer: DemoVideoPlayer? = null

    override fun layout(): Int = R.layout.frg_connection

    /**
     * Creates the view model with this fragment as lifecycle owner and registers this fragment as
     * its event receiver before binding the buttons; every lookup uses requireView, so the view
     * must already exist.
     */
    override fun onViewInit() {
        super.onViewInit()
        viewModel = ConnectionViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        viewModel.init(this)

        // A false result from connection() means no device is ready, so the Bluetooth pairing flow
        // starts instead.
        requireView().findViewById<PressTextView>(R.id.viewButtonConnection)!!.setOnClickListener {
            if (!viewModel.connection()) {
                bluetoothConnectedDialog()
            }
        }

        requireView().findViewById<PressTextView>(R.id.viewActionUserGuide)!!.setOnClickListener {
            startActivity(Intent(it.context, UserGuideActivity::class.java))
        }

        // The player is bound to the fragment lifecycle; its first callback flips fullscreen on
        // hosts that implement FullscreenChangeActivity, and its second hides the play button.
        demoVideoPlayer = DemoVideoPlayer(requireContext(), lifecycle).also { player ->
            val viewVideoPlayer = requireView().findViewById<PlayerView>(R.id.viewDemoVideoPlayer)!!
            player.attachView(viewVideoPlayer, {
                (activity as? FullscreenChangeActivity)?.let {
                    it.setFullscreen(!it.isFullscreen())
                }
            }, {
                requireView().findViewById<View>(R.id.viewDemoVideoPlayButton)!!.visibility = View.GONE
            })
        }
        requireView().findViewById<ImageView>(R.id.viewDemoVideoPlayButton)!!.setOnClickListener {
            demoVideoEnable(true)
        }
        requireView().findViewById<ImageView>(R.id.viewActionDemoVideoPlayerReset)!!.setOnClickListener {
            demoVideoEnable(false)
        }

        // Nothing happens if the host is not MainActivity.
        requireView().findViewById<PressTextView>(R.id.viewButtonSkip)!!.setOnClickListener {
            (activity as? MainActivity)?.changedToConnectionFragment2BySkip()
        }
    }

    /**
     * Maps a 1-based step to its label and to the 0-based StepPointView index, e.g. step 3 shows
     * text_step3 and index 2; any other value throws.
     */
    private fun changedStep(step: Int) {
        val valueStep = when (step) {
            1 -> R.string.text_step1
            2 -> R.string.text_step2
            3 -> R.string.text_step3
            else -> throw IllegalArgumentException("未支持的参数：$step")
        }
        if (valueStep == -1) return
        requireView().findViewById<TextView>(R.id.viewTextStep)!!.setText(valueStep)
        requireView().findViewById<StepPointView>(R.id.viewStepPoint)!!.currentStepIndex = step - 1
    }

    /**
     * Location must be on first, and a false check simply ends the flow. If Bluetooth is off, the
     * system prompt is requested, and this method is entered again from onBluetoothOpenStateResult
     * once the user accepts.
     */
    private fun bluetoothConnectedDialog(){
        if (!viewModel.checkLocationEnable()) return

        if (!viewModel.checkBluetoothEnable()) {
            onBluetoothDisable()
            return
        }

        BluetoothListDialog2().run {
            // Blocks back-press and outside-touch dismissal of the device list.
            setCancelable(false)
            setOnOpenWifiListener {
                viewModel.fastWifiScanning()
            }
            // pendingConnect is recorded before leaving for Wi-Fi settings so that onResume knows
            // to connect on return; in either case the step label goes back to 1.
            setResultCallback { success ->
                if (success) {
                    pendingConnect = true
                    this@ConnectionFragment.startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 10086)
                }
                changedStep(1)
            }
            panelSearchShow = {
                changedStep(2)
            }
            panelOptShow = {
                changedStep(3)
            }
            showDialog(this@ConnectionFragment.childFragmentManager)
        }
    }

    /**
     * Passes the flag to the player and swaps the overlays: enabled hides the cover and play
     * button and shows reset, disabled does the reverse.
     */
    private fun demoVideoEnable(enable: Boolean) {
        demoVideoPlayer?.setEnable(enable)
        requireView().findViewById<View>(R.id.viewDemoVideoCover)!!.visibility = if (enable) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewActionDemoVideoPlayerReset)!!.visibility = if (enable) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewDemoVideoPlayButton)!!.visibility = if (enable) View.GONE else View.VISIBLE
        if (!enable) {
            requireView().findViewById<View>(R.id.viewDemoVideoPlayButton)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Landscape orientation is treated as fullscreen for both the player and this fragment's
     * layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        demoVideoPlayer?.setFullscreen(landscape)
        fullscreenChanged(landscape)
    }

    /**
     * Set only after a successful Bluetooth pick that opens Wi-Fi settings; onResume reads and
     * clears it, so at most one connect attempt follows each trip.
     */
    private var pendingConnect = false

    /**
     * Returns true and shows a red Snackbar warning when the context's isDataEnable() is true;
     * otherwise returns false with no UI.
     */
    private fun isDataEnable(): Boolean {
        if (requireContext().isDataEnable()) {
            Snackbar.make(requireView().findViewById<View>(R.id.viewButtonConnection)!!, R.string.cellular_network_enable_tips, Snackbar.LENGTH_LONG).apply {
                view.setBackgroundColor(Color.RED)
                setActionTextColor(Color.WHITE)
            }.show()
            return true
        }
        return false
    }

    /**
     * Fullscreen hides the title bar, guide link, connect button and tip, sizes the video space to
     * the display's pixel width and height, and clears its ratio; leaving fullscreen restores
     * them.
     */
    private fun fullscreenChanged(full: Boolean) {
        println("======> fullscreenChanged full=$full")
        requireView().findViewById<View>(R.id.viewTitleBar)!!.visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewActionUserGuide)!!.visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewButtonConnection)!!.visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewTip1)!!.visibility = if (full) View.GONE else View.VISIBLE

        requireView().findViewById<View>(R.id.viewVideoPlayerSpace)!!.let {
            // The params are changed and reassigned so the view requests a new layout; the cast
            // assumes a ConstraintLayout parent.
            val lp = it.layoutParams as ConstraintLayout.LayoutParams
            if (full) {
                lp.dimensionRatio = ""
                lp.width = requireContext().resources.displayMetrics.widthPixels
                lp.height = requireContext().resources.displayMetrics.heightPixels
                lp.topMargin = 50
            } else {
                lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                // A height of 0 means match constraints, so the H,16:9 ratio derives the height
                // from the width, e.g. a 1080 px width gives about 608 px.
                lp.height = 0
                lp.topMargin = 0
                lp.dimensionRatio = "H,16:9"
            }
            it.layoutParams = lp
        }
        // The player view gets the same ratio switch so it fills the space in fullscreen.
        requireView().findViewById<View>(R.id.viewDemoVideoPlayer)!!.let {
            val lp = it.layoutParams as ConstraintLayout.LayoutParams
            if (full) {
                lp.dimensionRatio = ""
            } else {
                lp.dimensionRatio = "H,16:9"
            }
            it.layoutParams = lp
        }
    }

    /**
     * Step 1 checks location and opens the older Bluetooth list, which on success starts a fast
     * Wi-Fi scan and opens Wi-Fi settings. Step 2 starts the scan and shows the
     * not-connected-Wi-Fi dialog, and each handler closes the step dialog.
     */
    private fun showStepDialog() {
        ConnectionStepDialog().setStep1ClickHandler {
            if (!viewModel.checkLocationEnable()) return@setStep1ClickHandler
            BluetoothListDialog().run {
                setCancelable(false)
                setResultCallback { success ->
                    if (success) {
                        this@ConnectionFragment.viewModel.fastWifiScanning()
                        this@ConnectionFragment.startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 10086)
                    }
                }
                showDialog(this@ConnectionFragment.childFragmentManager)
            }
            it.dismiss()
        }.setStep2ClickHandler {
            viewModel.fastWifiScanning()
            showNotConnectedTargetWifiDialog(requireContext())
            it.dismiss()
        }.show(childFragmentManager, "stepDialog")
    }

    /**
     * Called by the view model when the phone is not on the device's Wi-Fi; it leads the user to
     * the Wi-Fi picker.
     */
    override fun onNotConnectionTargetWifi() {
        showNotConnectedDialog()
    }

    /**
     * Uses the same request code, 10086, as the settings launches; onBluetoothOpenStateResult
     * ignores any result with this code.
     */
    private fun openWifiSettings() {
        startActivityForResult(Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 10086)
    }

    /**
     * Inflated with a null parent because the AlertDialog owns the view; the button closes the
     * dialog before opening the picker.
     */
    private fun showNotConnectedDialog() {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_wifi_not_connected, null, false)
        val dialog = AlertDialog.Builder(requireContext(), R.style.ThemeDialogStyle)
                .setView(view)
                .create()
        view.findViewById<View>(R.id.viewActionButton)!!.setOnClickListener {
            dialog.dismiss()
            openWifiSettings()
        }
        dialog.show()
    }

    /**
     * 连接成功
     */
    override fun onConnectionSuccess(info: DeviceInfo) {
        // The device info is not forwarded; ControlActivity is started with a bare intent.
        startActivity(Intent(requireContext(), ControlActivity::class.java))
    }

    override fun onConnectionFailed() {
        toast(R.string.case_connection_failed)
    }

    override fun onShowLoading(loading: Boolean) {
        // Calls the lazily created dialog as a function with the flag.
        loadingDialog(loading)
    }

    override fun onLocationDisable() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.open_location_service)
            .setMessage(R.string.tips_open_location_service)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                viewModel.jumpToLocationSettings()
                // Closes the dialog after the view model handles the jump to location settings;
                // Cancel only closes it.
                dialog.dismiss()
            }
            .show()
    }

    override fun onMessage(msg: Int) {
        // msg is a string resource id, shown centered for the long duration.
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    private fun connectCamera(): Boolean {
        return viewModel.connection()
    }

    override fun onResume() {
        super.onResume()
        CaseManager.isEmpty()
        // Connects only after a Wi-Fi settings trip and only when CaseManager is not empty; the
        // flag is then cleared on every resume, so later resumes do not reconnect.
        if (pendingConnect &&  !CaseManager.isEmpty()) {
            connectCamera()
        }
        pendingConnect = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded; filtering by request code happens in
        // onBluetoothOpenStateResult.
        super.onActivityResult(requestCode, resultCode, data)
        onBluetoothOpenStateResult(requestCode, resultCode)
    }

    private fun onBluetoothDisable() {
        // BLUETOOTH_OPEN_STATE is the request code whose result comes back through
        // onActivityResult.
        openBluetooth(BLUETOOTH_OPEN_STATE)
    }

    /**
     * Counts refusals of the enable-Bluetooth prompt and is reset when the failure dialog appears.
     */
    private var bluetoothOpenFailedCount = 0

    private fun onBluetoothOpenFailed() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.tips_bluetooth_open_failed)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Trace: the first refusal prompts again and sets the count to 1, and the second makes it 2.
     * The third sees 2, resets it to 0 and shows the failure dialog instead of prompting.
     * Acceptance goes straight back into the device-list flow.
     */
    private fun onBluetoothOpenStateResult(requestCode: Int, resultCode: Int) {
        if (requestCode != BLUETOOTH_OPEN_STATE) return
        if (resultCode == Activity.RESULT_OK) {
            println("===================adadada")
            bluetoothConnectedDialog()
        } else if (bluetoothOpenFailedCount >= 2) {
            bluetoothOpenFailedCount = 0
            onBluetoothOpenFailed()
        } else {
            onBluetoothDisable()
            bluetoothOpenFailedCount++
        }
    }
}
