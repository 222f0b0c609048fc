/*
 * Wraps Android's Bluetooth Low Energy API for one device link at a time: scanning for
 * peripherals, connecting by MAC address, finding one service with a write and a notify
 * characteristic, then sending bytes and receiving notifications. GATT and scan callbacks arrive
 * on binder threads and are reposted to a main-looper Handler, so Event methods run on the main
 * thread, except onServiceEnable, which is called straight from the discovery callback. The
 * connection handle lives in the companion object, so every instance shares it and closeGatt from
 * anywhere drops it. Calls follow setUUID, then connection, then write once onServiceEnable has
 * fired; scan, connect and write timeouts are Runnables on that same Handler. Top-level helpers
 * convert between hex text and bytes and open the system location and Bluetooth screens.
 */
package m.mifan.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import androidx.fragment.app.Fragment
import java.util.UUID

/**
 * 描述: 低功耗蓝牙
 */
class Bluetooth(private val context: Context, private var event: Event? = null) {

    /**
     * Resolved on first access without locking (LazyThreadSafetyMode.NONE); that first access also
     * assigns bluetoothManager.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this@Bluetooth.bluetoothManager = bluetoothManager
        bluetoothManager.adapter
    }
    /**
     * Only assigned inside the bluetoothAdapter initialiser; reading it before the adapter has
     * been touched throws UninitializedPropertyAccessException.
     */
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Makes scan ignore a second call until stopScan clears it.
     */
    private var isScanning = false
    private var serviceUUID = ""
    private var writeUUID = ""
    private var notifyUUID = ""
    /**
     * The characteristic write sends to; each write overwrites its value just before sending.
     */
    private var writeGattCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Armed by each write and cancelled only by the next write, connection or release, so it fires
     * timeOut ms after the latest write unless one of those comes first.
     */
    private val writeTimeOutRunnable = Runnable {
        event?.onWriteFailed(this@Bluetooth)
    }
    /**
     * Connection changes and notifications are moved to the main thread through scheduled; service
     * discovery is handled on the callback thread itself.
     */
    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            scheduled.post {
                connectionComplete(gatt, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            servicesDiscovered(gatt, status)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // The value is read now: the characteristic is shared and the next notification
            // overwrites it before the posted task runs.
            val value = characteristic.value
            scheduled.post {
                characteristicChanged(gatt, value)
            }
            log("===onCharacteristicChanged:${characteristic.value.joinToString()}")
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            log("===onCharacteristicRead")
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            log("===onCharacteristicWrite:${characteristic.value.joinToString()} ,status:${status == BluetoothGatt.GATT_SUCCESS}")
        }
    }

    /**
     * 是否开启了蓝牙
     */
    fun isEnable(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * enable and disable return whether the request was started; that result is dropped here.
     */
    fun setEnable(enable: Boolean) {
        if (enable) {
            bluetoothAdapter.enable()
        } else {
            bluetoothAdapter.disable()
        }
    }

    /**
     * 支持蓝牙
     */
    fun isSupportBLE(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * Stored as given; nothing is parsed until services are discovered, so text not in UUID form
     * makes UUID.fromString throw there, not here.
     */
    fun setUUID(service: String, write: String, notify: String) {
        this.serviceUUID = service
        this.writeUUID = write
        this.notifyUUID = notify
    }

    /**
     * Example: "0A1b" becomes bytes 10 and 27. Odd-length text throws in toHexByteArray and yields
     * false; the default 10-second timeout applies.
     */
    fun write(hexStr: String): Boolean {
        val byteArray = try {
            hexStr.toHexByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return write(byteArray)
    }

    /**
     * Cancels the previous timeout first, then arms a new one whether or not writeCharacteristic
     * accepted the request. Without a connection or write characteristic it returns false and arms
     * nothing.
     */
    fun write(data: ByteArray, timeOut: Long = 10_000L): Boolean {
        scheduled.removeCallbacks(writeTimeOutRunnable)
        val currentGatt = currentGatt ?: return false
        val gattCharacteristic = writeGattCharacteristic ?: return false
        gattCharacteristic.value = data
        log("write:${data.joinToString()}")
        val originWrite = currentGatt.writeCharacteristic(gattCharacteristic)
        scheduled.postDelayed(writeTimeOutRunnable, timeOut)
        return originWrite
    }

    /**
     * Runs on the main thread. Both connected and disconnected cancel the connect timeout; on
     * connect, discovery starts before onConnected, so onServiceEnable follows later.
     */
    private fun connectionComplete(gatt: BluetoothGatt, status: Int, newState: Int) {
        val log = when (newState) {
            BluetoothProfile.STATE_DISCONNECTED -> {
                scheduled.removeCallbacks(connectTimeOutRunnable)
                event?.onDisconnected(this)
                "连接断开"
            }

            BluetoothProfile.STATE_CONNECTING -> {
                "连接中..."
            }

            BluetoothProfile.STATE_CONNECTED -> {
                scheduled.removeCallbacks(connectTimeOutRunnable)
                gatt.discoverServices()
                event?.onConnected(this)
                "连接成功"
            }

            else -> {
                "断开中..."
            }
        }
        log("===connect:$log")
    }

    /**
     * Sets the local notification flag, then writes the matching value into the characteristic's
     * configuration descriptor so the peripheral starts or stops sending. The result only says
     * whether the descriptor write was queued.
     */
    private fun setNotificationEnabled(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        enabled: Boolean
    ): Boolean {
        gatt.setCharacteristicNotification(characteristic, enabled)
        val descriptor: BluetoothGattDescriptor
        if (enabled) {
            descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR))
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR))
            descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        val writeDescriptor = gatt.writeDescriptor(descriptor)
        println("===setNotificationEnabled:$writeDescriptor")
        return writeDescriptor
    }

    private fun servicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // The discovery status is not checked. setUUID must have been given this device's UUIDs
        // before connecting. If the service or the write characteristic is absent,
        // writeGattCharacteristic stays null and write returns false.
        val service = gatt.getService(UUID.fromString(serviceUUID))
        writeGattCharacteristic = service?.getCharacteristic(UUID.fromString(writeUUID))
        // Notifications are enabled only when the notify characteristic exists; onServiceEnable is
        // raised either way.
        service?.getCharacteristic(UUID.fromString(notifyUUID))?.let {
            val success = setNotificationEnabled(gatt, it, true)
            log("===onServicesDiscovered:notify=$it ,success=$success")
        }
        log("===onServicesDiscovered:${writeGattCharacteristic} ,${Thread.currentThread()}")
        event?.onServiceEnable(this)
    }

    private fun characteristicChanged(
        gatt: BluetoothGatt,
        value: ByteArray
    ) {
        event?.onReceive(this, value)
    }

    /**
     * Main-looper Handler shared by every timeout and reposted callback, so
     * removeCallbacksAndMessages(null) cancels all of them together.
     */
    private val scheduled = Handler(Looper.getMainLooper())
    /**
     * Runs only if neither a connected nor a disconnected state arrives within timeOut.
     */
    private val connectTimeOutRunnable = Runnable {
        // The attempt is given up, so its pending connection is dropped.
        closeGatt()
        event?.onConnectionFailed(this@Bluetooth)
    }

    /**
     * @param timeOut 连接超时时间
     */
    fun connection(mac: String, timeOut: Long = 30_000L) {
        // Clears every pending task on the handler, including scan and write timeouts and
        // undelivered events, stops a running scan, closes the shared connection and opens a new
        // one with autoConnect false. A malformed address makes getRemoteDevice throw; that and
        // other failures reach onConnectionFailed on the next main-loop turn.
        scheduled.removeCallbacks(connectTimeOutRunnable)
        scheduled.removeCallbacksAndMessages(null)
        try {
            if (isScanning) {
                stopScan()
            }
            val bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac)
            closeGatt()
            currentGatt = bluetoothDevice.connectGatt(context, false, callback)
            scheduled.postDelayed(connectTimeOutRunnable, timeOut)
        } catch (e: Exception) {
            e.printStackTrace()
            scheduled.post {
                event?.onConnectionFailed(this@Bluetooth)
            }
        }
    }

    /**
     * Ends the scan timeOut ms after it started, which also raises onScanStop.
     */
    private val scanTimeOutRunnable = Runnable {
        stopScan()
    }
    /**
     * Kept free of duplicate addresses by onScanResult; the same list object is passed to events,
     * so receivers see later additions.
     */
    private val scanResultSet = mutableListOf<ScanResult>()
    private val scanCallback = object : ScanCallback() {
        // Only the first result per address is kept and reported. Example: advertisements from A,
        // B, A report A, then B; the second A is dropped even with a new signal strength.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val known = scanResultSet.firstOrNull {
                result.device.address == it.device.address
            }
            if (known == null) {
                log("===onScanResult:$result")
                scanResultSet.add(result)
                scheduled.post {
                    event?.onScanResult(this@Bluetooth, result, scanResultSet)
                }
            }
        }

        // Failure is only logged; isScanning stays true until the timeout calls stopScan, so scan
        // calls before then return at once.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            log("===onScanFailed:$errorCode")
        }
    }

    /**
     * @param uuid service UUID to filter by, empty for no filter
     * @param timeOut time after which scanning stops
     */
    fun scan(uuid: String = "", timeOut: Long = 20_000L) {
        // A call while scanning is ignored, its uuid and timeOut included.
        if (isScanning) {
            return
        }
        isScanning = true
        // Starting a scan always drops the current shared connection.
        closeGatt()
        scanResultSet.clear()
        println("====scan $bluetoothAdapter")
        // Clears any earlier registration of the same callback, which would otherwise make
        // startScan fail as already started. With Bluetooth off there is no scanner: nothing is
        // found and the timeout ends the scan.
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        // A non-empty uuid limits results to devices advertising that service and uses low-latency
        // mode; ParcelUuid.fromString throws on text not in UUID form. Empty scans unfiltered with
        // default settings.
        if (uuid.isNotEmpty()) {
            val list = listOf(
                ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build()
            )
            val settings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            bluetoothAdapter.bluetoothLeScanner?.startScan(list, settings, scanCallback)
        } else {
            bluetoothAdapter.bluetoothLeScanner?.startScan(scanCallback)
        }
        scheduled.postDelayed(scanTimeOutRunnable, timeOut)
    }

    /**
     * Runs on the caller's thread and raises onScanStop with the collected list even when no scan
     * was running.
     */
    fun stopScan() {
        isScanning = false
        scheduled.removeCallbacks(scanTimeOutRunnable)
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        event?.onScanStop(this, scanResultSet)
    }

    /**
     * Stops scanning and drops the listener and every pending task; the shared connection and
     * isScanning are left as they are.
     */
    fun release() {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanResultSet.clear()
        event = null
        scheduled.removeCallbacksAndMessages(null)
    }

    // Logging is disabled.
    private fun log(any: Any) {
    }

    /**
     * Every method receives the instance that raised it; the results lists are the live scan list.
     */
    interface Event {
        fun onScanResult(bluetooth: Bluetooth, result: ScanResult, results: List<ScanResult>)
        fun onScanStop(bluetooth: Bluetooth, results: List<ScanResult>)
        fun onConnected(bluetooth: Bluetooth)
        fun onServiceEnable(bluetooth: Bluetooth)
        fun onReceive(bluetooth: Bluetooth, data: ByteArray)
        fun onConnectionFailed(bluetooth: Bluetooth)
        fun onDisconnected(bluetooth: Bluetooth)
        fun onWriteFailed(bluetooth: Bluetooth)
    }

    companion object {
        /**
         * One handle for the whole process, shared by all instances; connection and scan close it
         * before use.
         */
        private var currentGatt: BluetoothGatt? = null

        /**
         * Disconnects, then releases the handle; any exception is printed and swallowed.
         */
        fun closeGatt() {
            try {
                currentGatt?.disconnect()
                currentGatt?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Works from any Context without an instance; every failure is silently swallowed.
         */
        fun disable(context: Context) {
            try {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.disable()
            } catch (e: Exception) {
            }
        }
    }

}

/**
 * Descriptor that setNotificationEnabled writes to switch notifications on or off.
 */
private const val UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR =
    "00002902-0000-1000-8000-00805f9b34fb"

/**
 * @return true if the GPS location provider is enabled.
 */
fun locationEnabled(context: Context): Boolean {
    // Only the GPS provider counts; with just network location on, this returns false.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

/**
 * NEW_TASK allows starting from a non-Activity context; if no screen handles the intent, the
 * exception is printed, not thrown.
 */
fun openLocationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The outcome arrives in onActivityResult under requestCode; unlike the Context version, an
 * unhandled intent throws here.
 */
fun Activity.openLocationSettings(requestCode: Int){
    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
}

/**
 * Asks the user to turn Bluetooth on; the answer arrives in onActivityResult under requestCode.
 */
fun Activity.openBluetooth(requestCode: Int){
    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
}

fun Fragment.openBluetooth(requestCode: Int){
    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
}

/**
 * Each two characters become one byte, case-insensitively; a pair that is not hex becomes 0.
 * Example: "C0ZZ1D" gives 0xC0, 0, 0x1D, which are -64, 0 and 29 as signed bytes.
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
        val value = substring.toIntOrNull(16) ?: 0
        result[i] = value.toByte()
    }
    return result
}

/**
 * Masking with 0xFF keeps negative bytes to two digits, and single digits are zero-padded.
 * Example: -64 becomes "c0" and 5 becomes "05"; output is lower-case.
 */
fun ByteArray.toHexStr(): String {
    val builder = StringBuilder()
    this.forEach { byte ->
        val hexStr = Integer.toHexString(byte.toInt() and 0xFF)
        if (hexStr.length < 2) {
            builder.append("0")
        }
        builder.append(hexStr)
    }
    return builder.toString()
}
