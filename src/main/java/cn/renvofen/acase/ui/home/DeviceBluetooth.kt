/*
 * Runs a two-step BLE exchange with one device. openWifi connects to a cached address or scans for
 * SERVICE_UUID. onScanResult caches the first address found and connects, and onServiceEnable then
 * sends a first command built from the MAC plus random bytes. A notification that starts with that
 * command is written back whole as the second step. The loading callback goes on in openWifi and
 * off after the first write, on scan stop, on a failed connection or on disconnection.
 */
package cn.renvofen.acase.ui.home

import android.bluetooth.le.ScanResult
import android.content.Context
import kotlin.random.Random
import m.mifan.ble.Bluetooth
import m.mifan.ble.toHexByteArray
import m.mifan.ble.toHexStr

private const val WRITE_UUID = "f43ad982-3c98-455a-99ab-6e6e958e3529"
private const val NOTIFY_UUID = "f43ad981-3c98-455a-99ab-6e6e958e3529"
private const val SERVICE_UUID = "f43ad98d-3c98-455a-99ab-6e6e958e3529"

class DeviceBluetooth(private val context: Context, private val loading: (work: Boolean) -> Unit) :
    Bluetooth.Event {
    private val bluetooth: Bluetooth = Bluetooth(context.applicationContext, this).apply {
        setUUID(SERVICE_UUID, WRITE_UUID, NOTIFY_UUID)
    }
    private var macStr = ""
    private var cacheMac = ""
    private var step1Cmd = ""

    fun isEnable() = bluetooth.isEnable()
    fun setEnable(value: Boolean) = bluetooth.setEnable(value)

    /**
     * Each pair comes from nextInt(10) formatted as %02x, so every byte is 0x00 to 0x09; size 5
     * gives ten hex digits such as "0307000902".
     */
    private fun getRandomHexStr(size: Int): String {
        val sb = StringBuilder()
        for (index in 1..size) sb.append(String.format("%02x", Random.nextInt(10)))
        return sb.toString()
    }

    /**
     * For address AA:BB:CC:DD:EE:FF the payload is AABBCCDDEEFF plus ten random digits, 11 bytes
     * in all; if hex parsing throws, nothing is written.
     */
    private fun openWifi1() {
        val data = macStr + getRandomHexStr(5)
        val bts = try {
            data.toHexByteArray()
        } catch (e: Exception) {
            return
        }
        // Stored in joinToString form, decimal values joined by ", ", so onReceive can compare
        // replies as text.
        step1Cmd = bts.joinToString()
        println("===openWifi1:$data ,success=${bluetooth.write(bts)}")
        setLoading(false)
    }

    private fun openWifiStep2(data: ByteArray) {
        val success = bluetooth.write(data)
        println("===openWifi2:${data.joinToString()} ,success=$success")
    }

    fun openWifi() {
        setLoading(true)
        // After a scan has found a device, later calls connect straight to the cached address;
        // macStr must be set here because openWifi1 reads it.
        if (cacheMac.isNotEmpty()) {
            macStr = cacheMac.replace(":", "")
            bluetooth.connection(cacheMac)
        } else {
            bluetooth.scan(SERVICE_UUID,30_000)
        }
    }

    fun release() {
        bluetooth.release()
    }

    private fun setLoading(work: Boolean) {
        loading.invoke(work)
    }

    override fun onConnected(bluetooth: Bluetooth) {

    }

    override fun onConnectionFailed(bluetooth: Bluetooth) {
        setLoading(false)
    }

    override fun onDisconnected(bluetooth: Bluetooth) {
        setLoading(false)
    }



    override fun onReceive(bluetooth: Bluetooth, data: ByteArray) {
        println("===onReceive:${data.toHexStr()}")
        // Both sides use the same joinToString text, so this checks that the reply's leading bytes
        // equal the first command.
        if (data.joinToString().startsWith(step1Cmd)) {
            openWifiStep2(data)
        }
    }

    /**
     * Takes the first reported device, caches its address for later openWifi calls and strips its
     * colons for the payload before connecting.
     */
    override fun onScanResult(bluetooth: Bluetooth, result: ScanResult, results: List<ScanResult>) {
        val macAddress: String = result.device.address
        cacheMac = macAddress
        println("====result:${macAddress}")
        macStr = macAddress.replace(":", "")
        bluetooth.connection(macAddress)
        bluetooth.stopScan()
    }

    override fun onScanStop(bluetooth: Bluetooth, results: List<ScanResult>) {
        setLoading(false)
    }

    override fun onServiceEnable(bluetooth: Bluetooth) {
        openWifi1()
    }

    override fun onWriteFailed(bluetooth: Bluetooth) {

    }
}
