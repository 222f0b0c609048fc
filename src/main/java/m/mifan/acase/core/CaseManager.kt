package m.mifan.acase.core

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import m.mifan.acase.jl.API_HOST_IP_JL
import m.mifan.acase.jl.JlCase

/**
 * Holds the active camera driver. Listeners hear of every change of case on the main thread.
 */
object CaseManager {

    var activeCase: Case = EmptyCase()
        private set

    private val listeners = mutableListOf<() -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun isEmpty() = activeCase.getChip() == Chip.None

    /**
     * A chip other than the current one releases the old case, creates the new one and tells the
     * listeners; the same chip keeps the case as it is.
     */
    fun setCaseInstance(chip: Chip) {
        if (activeCase.getChip() == chip) return
        activeCase.release()
        activeCase = when (chip) {
            Chip.Jl -> JlCase()
            else -> EmptyCase()
        }
        mainHandler.post { listeners.toList().forEach { it() } }
    }

    /**
     * Maps a Wi-Fi gateway address to the chip of the camera that serves it.
     */
    fun getChip(address: String): Chip? = when (address) {
        API_HOST_IP_JL -> Chip.Jl
        else -> null
    }

    /**
     * The listener is dropped when the owner is destroyed.
     */
    fun addOnCaseChangeListener(owner: LifecycleOwner, listener: () -> Unit) {
        listeners.add(listener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener)
        })
    }

    /**
     * Follows the phone's Wi-Fi for the owner's lifetime: the case is set from the gateway address
     * on every resume and whenever a network is lost. context must be a LifecycleOwner too.
     */
    fun autoUpdateCase(context: Context, owner: LifecycleOwner) {
        val update = {
            setCaseInstance(context.getWifiRouteAddress()?.let { getChip(it) } ?: Chip.None)
        }
        WifiObserver(context) { update() }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) update()
        })
    }
}

/**
 * The gateway ("route") IPv4 address of the Wi-Fi network, or null when there is none, or, with
 * checkConnected, when Wi-Fi is not connected.
 */
fun Context.getWifiRouteAddress(checkConnected: Boolean = true): String? {
    if (checkConnected) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected != true) return null
    }
    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val gateway = wm.dhcpInfo?.gateway ?: 0
    if (gateway == 0) return null
    return "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
}

/**
 * Binds the process to the Wi-Fi network once it is available, so camera traffic goes over Wi-Fi
 * even when mobile data is on.
 */
fun bindToWifi(activity: Activity) {
    val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
    cm.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            cm.bindProcessToNetwork(network)
        }

        override fun onLost(network: Network) {
            cm.bindProcessToNetwork(null)
        }
    })
}

/**
 * True when the mobile (cellular) network is connected.
 */
fun Context.isDataEnable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnected == true
}
