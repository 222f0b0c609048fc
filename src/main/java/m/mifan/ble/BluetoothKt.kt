@file:JvmName("BluetoothKt")

package m.mifan.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.fragment.app.Fragment

private const val UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR =
    "00002902-0000-1000-8000-00805f9b34fb"

/**
 * @return true if the GPS location provider is enabled.
 */
fun locationEnabled(context: Context): Boolean {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    return gpsEnabled
}

fun openLocationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // Required because the context may not be an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Activity.openLocationSettings(requestCode: Int){
    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
}

fun Activity.openBluetooth(requestCode: Int){
    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
}

fun Fragment.openBluetooth(requestCode: Int){
    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
}

/**
 * Two characters per byte; an odd length throws. "C01D" gives [0xC0 (-64), 0x1D (29)], and a pair
 * that is not hex, such as "zz", gives 0.
 */
fun String.toHexByteArray(): ByteArray {
    if (this.length % 2 != 0) {
        throw IllegalArgumentException("非法参数格式，需要16进制文本，例子：C0000000001D")
    }
    val length = this.length / 2
    val result = ByteArray(length)
    for (i in 0 until length) {
        val startIndex = i * 2
        val endIndex = startIndex + 2
        val substring = this.substring(startIndex, endIndex)
        val toInt = substring.toIntOrNull(16) ?: 0
        result[i] = toInt.toByte()
    }
    return result
}

fun ByteArray.toHexStr(): String {
    val build = StringBuilder()
    this.forEach { byte ->
        val hexStr = Integer.toHexString(byte.toInt() and 0xFF)
        // Pads single digits, so 0x0F gives "0f". Output is always lowercase, two characters per
        // byte.
        if (hexStr.length < 2) {
            build.append("0")
        }
        build.append(hexStr)
    }
    return build.toString()
}
