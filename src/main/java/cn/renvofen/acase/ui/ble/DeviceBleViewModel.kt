/*
 * Drives BLE scanning and a short exchange with a chosen device that makes it open its Wi-Fi, or
 * that renames it, and reports every step to one Event listener. searchDevice scans with a service
 * filter and starts a 10-second check, while connection connects and starts a 15-second countdown.
 * When the library reports the service ready, sendOpenWifiCmd1 writes the MAC bytes followed by 5
 * random bytes. bluetoothDataResponse writes back a reply that starts with that command and, when
 * a later packet equals the tail of that reply, marks the exchange done. The shared flags
 * cmdExecuteDone and isModifyDeviceBleName decide which link failures reach the listener.
 */
package cn.renvofen.acase.ui.ble

import android.app.Activity
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.ScopeViewModel
import m.mifan.ble.Bluetooth
import m.mifan.ble.toHexByteArray
import m.mifan.ble.toHexStr

/**
 * Request code shared with the activity for the Bluetooth-enable request and its result.
 */
const val BLUETOOTH_OPEN_STATE = 10087

private const val SERVICE_UUID = "f43ad98d-3c98-455a-99ab-6e6e958e3529"
private const val WRITE_UUID = "f43ad982-3c98-455a-99ab-6e6e958e3529"
private const val NOTIFY_UUID = "f43ad981-3c98-455a-99ab-6e6e958e3529"

class DeviceBleViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(lifecycleOwner, context) {
    private val bluetooth: Bluetooth
    private val secureRandom = SecureRandom()
    /**
     * MAC without colons, used as the hex prefix of the open command; when empty, sendOpenWifiCmd1
     * sends nothing.
     */
    private var currentDeviceMac = ""
    /**
     * Holds the sent command as comma-joined signed bytes, the same form bluetoothDataResponse
     * builds from incoming data for its prefix match.
     */
    private var openWifiCmd1 = ""
    private var currentNum = 5//连接数
    /**
     * Set by initialize; any callback that arrives before that throws because the property is
     * lateinit.
     */
    private lateinit var event: Event

    //倒计时任务
    var countDownJob: Job? = null

    //返回数据
    private var lastCmdResponse = ""

    //修改蓝牙名称
    private var modifyDeviceBleName = ""
    /**
     * True during a rename; set when the rename connects and cleared by connection, it routes the
     * service-ready callback to the rename write.
     */
    var isModifyDeviceBleName = false
        private set
    private var modifyDeviceBleNameStep = 0

    //是否已经开启
    private var isOpen = false
    /**
     * Counts declined enable requests since the last give-up.
     */
    private var bluetoothOpenFailedCount = 0
    /**
     * True once the device has confirmed the exchange, after which disconnects and failures are no
     * longer reported; each search, connection and rename resets it.
     */
    private var cmdExecuteDone = false
    private val bleEvent = object : Bluetooth.Event {
        override fun onServiceEnable(bluetooth: Bluetooth) {
            sendOpenWifiCmd1()
        }

        override fun onDisconnected(bluetooth: Bluetooth) {
            println("======ble onDisconnected")
            // Failures count only in the open-Wi-Fi flow and only before confirmation.
            if (!isModifyDeviceBleName && !cmdExecuteDone) {
                event.onConnectedDevice(true)
            }
        }

        override fun onConnected(bluetooth: Bluetooth) {
        }

        override fun onConnectionFailed(bluetooth: Bluetooth) {
            println("======ble onConnectionFailed")
            if (!isModifyDeviceBleName && !cmdExecuteDone) {
                event.onConnectedDevice(true)
            }
        }

        override fun onWriteFailed(bluetooth: Bluetooth) {
            println("======ble onWriteFailed")
            if (!isModifyDeviceBleName && !cmdExecuteDone) {
                event.onConnectedDevice(true)
            }
        }

        override fun onReceive(bluetooth: Bluetooth, data: ByteArray) {
            bluetoothDataResponse(data)
        }

        override fun onScanResult(
            bluetooth: Bluetooth,
            result: ScanResult,
            results: List<ScanResult>
        ) {
            val name = result.device.name
            val mac = result.device.address
            // Each scan result is forwarded with no de-duplication here.
            event.onDeviceFound(name, mac)
        }

        override fun onScanStop(bluetooth: Bluetooth, results: List<ScanResult>) {
            event.onDeviceSearch(false)
        }
    }

    init {
        // Built with applicationContext rather than the activity context passed in.
        bluetooth = Bluetooth(context.applicationContext, bleEvent).apply {
            setUUID(
                SERVICE_UUID,
                WRITE_UUID,
                NOTIFY_UUID
            )
        }
    }

    fun initialize(event: Event) {
        this.event = event
    }

    /***
     * 15秒倒计时，结束后通知连接wifi
     */
    fun startCountdown() {
        // The ticks show the starting text until bluetoothDataResponse sets isOpen, after which
        // they show the waiting text.
        isOpen = false
        // Cancelling first keeps a second connection from running two countdowns.
        countDownJob?.cancel()
        countDownJob = scope.launch {
            // Ticks for 15 down to 0, which is 16 ticks one second apart; when num reaches -1,
            // onToConnectWifi fires about 16 s after the start.
            var num = 15
            while (isActive) {
                if (num < 0) {
                    event.onToConnectWifi()
                    break
                } else {
                    event.onChangeTimeNum(isOpen, num)
                    num--
                    delay(1000)
                }
            }
        }
    }

    var searchCountDownJob: Job? = null

    /***
     * 搜索10秒后检查是否找到设备
     */
    private fun startSearchCountdown() {
        searchCountDownJob?.cancel()
        searchCountDownJob = scope.launch {
            withContext(Dispatchers.IO) {
                // The count runs from 10 down to -1 with a one-second delay per step, so
                // checkDevicesIsEmpty fires about 11 s after the search starts.
                var num = 10
                while (isActive) {
                    if (num < 0) {
                        // Switches back to the main thread because the listener updates views.
                        withContext(Dispatchers.Main) {
                            event.checkDevicesIsEmpty()
                        }
                        break
                    } else {
                        num--
                        delay(1000)
                    }
                }
            }
        }
    }

    fun stopCountdown() {
        println("===============isActive:stop")
        countDownJob?.cancel()
        searchCountDownJob?.cancel()
    }

    fun reSearchDevice() {
        // Stops the running scan before the new one starts.
        bluetooth.stopScan()
        searchDevice()
    }

    fun searchDevice() {
        // When Bluetooth is off the listener is asked to enable it, and no scan or timer starts.
        if (!bluetooth.isEnable()) {
            event.onBluetoothDisable()
            return
        }
        cmdExecuteDone = false
        event.onDeviceSearch(true)
        // Scans for 30 * 2 * 1000 = 60000 ms, filtered by the service UUID, which is longer than
        // the 10-second check.
        bluetooth.scan(SERVICE_UUID, 30 * 2 * 1000L)
        startSearchCountdown()
    }

    fun connection(mac: String) {
        cmdExecuteDone = false
        isModifyDeviceBleName = false
        println("===connection:$mac")
        event.onConnectingDevice()
        // For example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which is 12 hex digits or 6
        // bytes.
        currentDeviceMac = mac.replace(":", "")
        bluetooth.connection(mac)
        // The countdown starts as soon as the connect is requested, whatever the outcome of the
        // connection.
        startCountdown()
    }

    fun onBleActionHandler(data: Triple<Boolean, String, String>) {
        // Only the third value, the MAC, is used, and only when first is true.
        if (data.first) {
            connection(data.third)
        }
    }

    fun modifyDeviceBleName(name: String, mac: String) {
        cmdExecuteDone = false
        println("============modifyDeviceBleName:$name")
        modifyDeviceBleNameStep = 0
        modifyDeviceBleName = name
        modifyDeviceBleNameConnect(mac)
    }

    /**
     * 连接之前
     */
    private fun modifyDeviceBleNameConnect(mac: String) {
        // With this flag set, onServiceEnable leads to modifyDeviceBleNameWrite instead of the
        // open command.
        isModifyDeviceBleName = true
        currentDeviceMac = mac.replace(":", "")
        bluetooth.connection(mac, 10000)
    }

    /**
     * 连接成功之后
     */
    private fun modifyDeviceBleNameWrite() {
        // The name must have 1 to 16 characters; otherwise failure is reported and nothing is
        // sent.
        if (modifyDeviceBleName.isEmpty() || modifyDeviceBleName.length > 16) {
            event.onModifyBleNameComplete(true)
            return
        }
        val nameByte = modifyDeviceBleName.toByteArray()
        // Makes a two-digit hex byte count: 4 bytes give "4", which becomes "04", and 16 bytes
        // give "10".
        val hexLength = Integer.toHexString(nameByte.size).let {
            if (it.length < 2) {
                "0$it"
            } else {
                it
            }
        }
        // The frame is 55 03, then the length byte, then the name bytes, then AA; a 4-byte name
        // gives 5503, 04, eight hex digits and AA.
        val hexData = "5503$hexLength${nameByte.toHexStr()}AA"
        println("===========hexData:$hexData")
        scope.launch {
            delay(1000)
            // The boolean result of write alone picks the success or failure report.
            if (bluetooth.write(hexData)) {
                event.onModifyBleNameComplete(false)
            } else {
                event.onModifyBleNameComplete(true)
            }
        }
    }

    private fun sendOpenWifiCmd1() {
        if (currentDeviceMac.isEmpty()) {
            println("===sendOpenWifiCmd1 failed,currentDeviceMac.isEmpty")
            return
        }
        // Both flows share the service-ready callback, and the rename flow takes over here.
        if (isModifyDeviceBleName) {
            modifyDeviceBleNameWrite()
            return
        }
        scope.launch {
            delay(500L)
            // 12 MAC hex digits plus 10 random ones make 22 digits, or 11 bytes; a MAC that does
            // not convert is logged and the send is dropped.
            val cmdHex = currentDeviceMac + getRandomHexStr(5)
            val byteArray = try {
                cmdHex.toHexByteArray()
            } catch (e: Exception) {
                println("===sendOpenWifiCmd1 failed$e")
                return@launch
            }
            println("===sendOpenWifiCmd1 $cmdHex")
            openWifiCmd1 = byteArray.joinToString()
            bluetooth.write(byteArray)
        }
    }

    private fun bluetoothDataResponse(data: ByteArray) {
        val dataHex = data.toHexStr()
        val dataArr = data.joinToString()
        // A packet that starts with the sent command is written back unchanged and kept as hex for
        // the check below.
        if (dataArr.startsWith(openWifiCmd1)) {
            println("===========bluetooth write $dataHex")
            bluetooth.write(data)
            lastCmdResponse = dataHex
        }

        println("===========modifyDeviceBleNameStep:$modifyDeviceBleNameStep")

        // Once a kept reply is longer than 13 hex characters, its part from character 12 (from the
        // seventh byte on) is compared with each packet; a match is the device's confirmation.
        if (lastCmdResponse.length > 13) {
            val sentDataHex = lastCmdResponse.substring(12)
            if (sentDataHex == dataHex) {
                cmdExecuteDone = true
                // isOpen switches the countdown text, and cmdExecuteDone silences later failure
                // reports.
                isOpen = true
                println("====bluetoothDataResponse:验证通过，设备自动开启wifi")
                if (!isModifyDeviceBleName) {
                    event.onConnectedDevice(false)
                }
            }
        }

    }

    /**
     * 生成size个随机字节的16进制字符串
     */
    private fun getRandomHexStr(size: Int): String {
        val stringBuilder = StringBuilder()
        // A size of zero or less gives an empty string, and 5 gives 10 lowercase hex digits.
        if (size > 0) {
            val bytes = ByteArray(size)
            secureRandom.nextBytes(bytes)
            for (b in bytes) {
                // Masking with 0xff maps negative bytes to 0 to 255, so -1 becomes "ff".
                val hex = String.format("%02x", b.toInt() and 0xff)
                stringBuilder.append(hex)
            }
        }
        return stringBuilder.toString()
    }

    override fun release() {
        super.release()
        // Also releases the Bluetooth connection after the base release.
        bluetooth.release()
    }

    fun onBluetoothOpenStateResult(requestCode: Int, resultCode: Int) {
        if (requestCode == BLUETOOTH_OPEN_STATE) {
            if (resultCode == Activity.RESULT_OK) {
                searchDevice()
            } else {
                // The first two declines, with the count at 0 and then 1, ask again; the third
                // resets the count and reports failure, so the user can decline three times in
                // all.
                if (bluetoothOpenFailedCount < 2) {
                    event.onBluetoothDisable()
                    bluetoothOpenFailedCount++
                } else {
                    bluetoothOpenFailedCount = 0
                    event.onBluetoothOpenFailed()
                }
            }
        }
    }

    /**
     * Listener for every outcome of the view model; initialize stores one instance.
     */
    interface Event {

        fun onChangeTimeNum(isOpen: Boolean, timeNum: Int)

        fun onToConnectWifi()

        fun onConnectingDevice()

        fun onConnectedDevice(failed: Boolean)

        fun checkDevicesIsEmpty()

        fun onDeviceFound(name: String, mac: String)

        fun onDeviceSearch(work: Boolean)

        fun onBluetoothDisable()

        fun onModifyBleNameComplete(failed: Boolean)

        fun onBluetoothOpenFailed()

        fun onRelease()
    }
}
