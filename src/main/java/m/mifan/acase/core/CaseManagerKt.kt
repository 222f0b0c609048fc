package m.mifan.acase.core

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager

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
