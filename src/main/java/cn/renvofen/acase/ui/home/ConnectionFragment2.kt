/*
 * Runs the Wi-Fi connection screen for the case device. A reflectively built ConnectionViewModel
 * does the connecting and reports back through the Event methods, which open ControlActivity on
 * success or show toasts, a loading dialog or a not-connected dialog. The pendingConnect flag ties
 * leaving for the system Wi-Fi picker to onResume, so coming back from settings triggers one
 * automatic connection attempt when CaseManager is not empty.
 */
package cn.renvofen.acase.ui.home

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.acase.createLoadingDialog
import cn.renvofen.caeuicore.base.BaseFragment
import cn.renvofen.acase.ui.camera.ControlActivity
import cn.renvofen.acase.ui.home.viewmodel.ConnectionViewModel
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.PressTextView
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.DeviceInfo
import kotlin.LazyThreadSafetyMode

class ConnectionFragment2 : BaseFragment(), ConnectionViewModel.Event {
    private lateinit var viewModel: ConnectionViewModel
    /**
     * Created on first use with requireContext, so the first call must come while the fragment is
     * attached; NONE mode does no locking.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        createLoadingDialog(requireContext())
    }

    override fun onViewInit() {
        super.onViewInit()

        requireView().findViewById<PressTextView>(R.id.viewButtonConnection)!!.setOnClickListener {
            // A false result from connection() opens the not-connected dialog; a true result
            // leaves the outcome to the Event callbacks.
            val ok = viewModel.connection()
            if (!ok) {
                showNotConnectedDialog()
            }
        }

        requireView().findViewById<PressTextView>(R.id.viewButtonWifiSettings)!!.setOnClickListener {
            openWifiSettings()
        }
        requireView().findViewById<PressTextView>(R.id.viewActionUserGuide)!!.setOnClickListener{
            startActivity(Intent(it.context,UserGuideActivity::class.java))
        }

        // A missing bundle or key counts as false, which overrides the field's initial true.
        pendingConnect = arguments?.getBoolean("pending_connect") ?: false
        val skipByWifi = arguments?.getBoolean("skip_by_wifi") ?: false
        viewModel =
            ConnectionViewModel::class.java.getConstructor(
                LifecycleOwner::class.java,
                Context::class.java
            ).newInstance(this, requireContext())
        viewModel.init(this)
    }

    /**
     * Only a five-line tips string is rewritten. When CaseManager is not empty, its first line is
     * dropped and the rest are numbered from 1, so five lines become entries "1." to "4.". Any
     * other line count leaves the view's text as it is.
     */
    private fun updateTips() {
        val strings =
            getString(R.string.tips_wifi_connection).split(System.lineSeparator()).toMutableList()
        if (strings.size == 5) {
            if (!CaseManager.isEmpty()) {
                strings.removeAt(0)
            }
            val tips = StringBuilder()
            for ((index, line) in strings.withIndex()) {
                tips.append((index + 1).toString() + "." + line + System.lineSeparator())
            }
            requireView().findViewById<TextView>(R.id.viewTextTips)!!.text = tips.toString()
        }
    }

    private var pendingConnect = true

    private fun openWifiSettings() {
        // Set before leaving, so the next onResume tries to connect once.
        pendingConnect = true
        startActivityForResult(Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 10086)
    }
    private fun showNotConnectedDialog() {
        val view =
            LayoutInflater.from(
                requireContext()
            ).inflate(R.layout.dialog_wifi_not_connected, null, false)
        val dialog =
            AlertDialog.Builder(requireContext(), R.style.ThemeDialogStyle).setView(view)
                .create()
        // The button both closes the dialog and sends the user to Wi-Fi settings, which arms the
        // automatic reconnect.
        view.findViewById<View>(R.id.viewActionButton)!!.setOnClickListener {
            dialog.dismiss()
            openWifiSettings()
        }
        dialog.show()
    }

    override fun onNotConnectionTargetWifi() {
        showNotConnectedDialog()
    }

    override fun onConnectionSuccess(info: DeviceInfo) {
        startActivity(Intent(requireContext(), ControlActivity::class.java))
    }

    override fun onConnectionFailed() {
        toast(R.string.case_connection_failed)
    }

    override fun onLocationDisable() {

    }

    override fun onShowLoading(loading: Boolean) {
        loadingDialog(loading)
    }

    override fun onMessage(msg: Int) {
        val toast = Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onResume() {
        super.onResume()
        updateTips()
        // Connects at most once per return: the flag is cleared whatever happens, and nothing is
        // tried while CaseManager is empty.
        if (pendingConnect) {
            if (!CaseManager.isEmpty()){
                viewModel.connection()
            }
        }
        pendingConnect = false
    }
    override fun layout(): Int {
        return R.layout.frg_connection2
    }
}
