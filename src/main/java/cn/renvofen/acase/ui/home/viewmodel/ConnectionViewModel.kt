/*
 * Manages a device-connection screen. It checks that the phone is on the target Wi-Fi through the
 * inherited isConnectionTargetWifi, connects to the matching chip, and reports every outcome to
 * the one Event listener set by init. A network callback, registered at most once, posts a ready
 * message when a network appears while the target Wi-Fi is connected. fastWifiScanning runs a
 * background scan loop that the next resume cancels. All feedback goes through the nullable event,
 * so nothing reaches the UI before init is called.
 */
package cn.renvofen.acase.ui.home.viewmodel

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.ble.locationEnabled
import m.mifan.ble.openLocationSettings

class ConnectionViewModel(lifecycleOwner: LifecycleOwner,context: Context) : CaseViewModel(lifecycleOwner,context) {

    /**
     * Doubles as the registration flag: it is non-null only while a callback is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var event: Event? = null
    interface Event{
        fun onShowLoading(loading: Boolean)
        fun onNotConnectionTargetWifi() // 没有连接到目标WIFI
        fun onLocationDisable()
        fun onMessage(@StringRes msg: Int)
        fun onConnectionFailed()
        fun onConnectionSuccess(info: DeviceInfo)
    }

    /**
     * Registers at most one callback. unobserveWifiConnection clears it, so this can be called
     * again afterwards.
     */
    fun observeWifiConnection() {
        if (networkCallback == null) {
            println("========== wifi observeWifiConnection")
            val cmCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    val chip = isConnectionTargetWifi(false)
                    if (chip != Chip.None) {
                        // Switches to the main dispatcher before calling the listener, then waits
                        // 300 ms before the message.
                        scope.launch(Dispatchers.Main) {
                            delay(300)
                            event?.onMessage(R.string.tips_device_wifi_is_ready)
                        }
                    }
                }
            }
            networkCallback = cmCallback
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { cm ->
                cm.registerNetworkCallback(NetworkRequest.Builder().build(), cmCallback)
            }
        }
    }

    fun unobserveWifiConnection(){
        // Returns early when nothing is registered, so a repeated call is harmless.
        val cb = networkCallback ?: return
        println("========== wifi unobserveWifiConnection")
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .unregisterNetworkCallback(cb)
        networkCallback = null
    }

    fun init(event: Event){
        this.event = event
    }

    /**
     * Returns false without showing loading when no target chip is found. True means only that an
     * attempt started, and its result arrives through event.
     */
    fun connection(): Boolean{
        val chip = isConnectionTargetWifi()
        if(chip == Chip.None) return false
        event?.onShowLoading(true)
        setActiveCase(chip)
        val job = scope.launch {
            // A null result from connectTo is reported as a failure.
            case.connectTo()?.let { event?.onConnectionSuccess(it) } ?: event?.onConnectionFailed()
        }
        // Loading is hidden however the job ends. A thrown exception or cancellation gives a
        // non-null cause and reports a failure.
        job.invokeOnCompletion {
            event?.onShowLoading(false)
            if(it != null){
                event?.onConnectionFailed()
            }
        }
        return true
    }

    fun checkLocationEnable():Boolean{
        val ok = locationEnabled(context)
        if(!ok) event?.onLocationDisable()
        return ok
    }

    fun checkBluetoothEnable():Boolean{
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).let { manager->
            return@let manager.adapter.isEnabled
        }
    }

    fun jumpToLocationSettings(){
        openLocationSettings(context)
    }

    private fun scanWifi(){
        // Exceptions are swallowed so that one failed scan does not end the loop in
        // fastWifiScanning.
        try {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).startScan()
        }catch (e:Exception){}
    }

    private var delayCallJob: Job? = null

    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)
        // Returning to the screen stops any fast scanning still running.
        if(event == Lifecycle.Event.ON_RESUME){
            delayCallJob?.cancel()
            delayCallJob = null
        }
    }

    fun fastWifiScanning(){
        // Cancels an earlier loop so that only one runs at a time.
        delayCallJob?.cancel()
        delayCallJob = scope.launch(Dispatchers.IO){
            var index = 0
            // index goes from 1 to 10, so the loop runs 10 scans 2 s apart, about 20 s in all.
            do {
                ++index
                scanWifi()
                delay(2000)
            }while (index < 10)
        }
    }
}
