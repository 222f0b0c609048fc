/*
 * Adapts a camera device to the Case abstraction by forwarding most operations to one JlProtocol
 * instance and converting its responses into Result values. connectTo is the entry point: it
 * switches to Setup mode, caches the menu JSON and the translation map, syncs the clock, records
 * whether an SD card is present, and leaves the device in VideoCapture. Later calls such as
 * getDeviceWorkState, getResolution and getParameterList read those caches and refill them when
 * they are empty. Device events reach the base class as shutter results and low-battery events
 * once startCameraEvent has installed the callback.
 */
package m.mifan.acase.jl

import android.content.Context

import cn.renvofen.caeuicore.preferences.Preference

import kotlinx.coroutines.delay

import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import m.mifan.acase.core.Result
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.jl.player.JLMJPEGPlayerDelegate
import m.mifan.acase.jl.preference.JLPreferenceBuilder

/**
 *@desc: JL芯片的相机实现类
 *
 */
class JlCase : Case() {
    private val protocol = JlProtocol()

    /**
     * Set only in connectTo and reported by getDeviceWorkState, so it can go stale; checkSdcard
     * and formatSDCard query the protocol directly instead.
     */
    private var hasSdcard = false


    /**
     * Callback handed to the protocol in startCameraEvent; a shutter event from the device is
     * always reported in video mode with success true.
     */
    private val cameraEvent = object : JlProtocol.CameraEvent {
        override fun onShutterResult(work: Boolean) {
            setShutterResult(CASE_MODE_VIDEO, work, true)
        }

        override fun onLowBattery() {
            sendLowBatteryEvent()
        }
    }


    /**
     * Version string from the last successful connectTo; comparing against it tells whether the
     * translation cache belongs to the same device.
     */
    private var lastConnectVer = ""
    override suspend fun checkSdcard(): Boolean {
        return protocol.hasSdcard()
    }

    override fun release() {
        protocol.release()
    }

    override suspend fun startCameraEvent() {
        super.startCameraEvent()
        // The callback is assigned before the protocol starts listening, so events that arrive at
        // once already have a receiver.
        protocol.cameraEvent = cameraEvent
        protocol.startCameraEvent()
    }

    override fun stopCameraEvent() {
        super.stopCameraEvent()
        protocol.stopCameraEvent()
    }

    override fun getChip(): Chip {
        return Chip.Jl
    }


    override fun isPhotoMode(mode: String): Boolean {
        return protocol.isPhotoMode(mode)
    }

    override fun isResolutionParameter(name: String): Boolean {
        return protocol.isResolutionParameter(name)
    }

    /**
     * Maps translation ids to display text for error messages, resolutions and preferences; an
     * empty map means not loaded yet and triggers a fetch.
     */
    private var mapValueTranslateCache = mapOf<Int, String>()

    override suspend fun connectTo(): DeviceInfo? {
        // Setup mode must be entered before the menu is read; if the switch fails, no DeviceInfo
        // is returned.
        val result = protocol.setWorkMode("Setup")
        if (!result.success) {
            return null
        }
        protocol.getMenuJson().let {
            protocol.log("===connectTo:${it}")
            // An empty menu JSON is treated as a failed connection.
            if (it.isEmpty()) {
                return null
            }
            protocol.log("===connectTo:2")
            menuJsonTextCache = it
            val version = protocol.getVersion(menuJsonTextCache)
            protocol.log("===connectTo:version:${version}")
            // Reconnecting to a device with the same version keeps the loaded translations; a
            // different version clears them so the check below fetches them again.
            if (version != lastConnectVer) {
                //重置语言缓存
                mapValueTranslateCache = mapOf()
                protocol.log("===connectTo:连接到新设备")
            }
            if (mapValueTranslateCache.isEmpty()) {
                mapValueTranslateCache =
                    protocol.getTranslateJson("")
            }
            lastConnectVer = version
        }

        protocol.syncTime()
        protocol.getSDCardInfo().let {
            // A total size below 1024, in the protocol's units, counts as no card.
            hasSdcard = it.getTotalSize() >= 1024
        }
        //链接上设备后设置为视频模式
        protocol.setWorkMode("VideoCapture")
        syncCurrentWorkMode("VideoCapture")
        return DeviceInfo(
            lastConnectVer, "VideoCapture", chip, getBatteryInfo()
        )
    }

    override suspend fun getBatteryInfo(): BatteryInfo {
        // The charging flag is always reported as false.
        return BatteryInfo(protocol.getBatteryStatus().Level, false)
    }

    override suspend fun showResolution(): Boolean {
        return protocol.showResolution(menuJsonTextCache)
    }

    override suspend fun syncTime() {
        protocol.syncTime()
    }


    override suspend fun aliveAck() {
        super.aliveAck()
        protocol.asyncSendCommand("Misc", "AliveAck")
    }

    //返回摄像头工作状态和参数
    override suspend fun getDeviceWorkState(): WorkState {
        // Resolution is worked out from the cached menu JSON and translations, so it reflects what
        // connectTo or getParameterList loaded.
        val resolution =
            protocol.getResolution("VideoCapture", menuJsonTextCache, mapValueTranslateCache)
        return WorkState(
            "VideoCapture",
            false,
            0,
            hasSdcard,
            resolution,
        )
    }

    override fun getWorkModeList(): Array<WorkMode> {
        return arrayOf(
            WorkMode(CASE_MODE_VIDEO, "VideoCapture"),
            WorkMode(CASE_MODE_PHOTO, "PhotoCapture"),
        )
    }

    //返回是否拍照成功
    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
        protocol.capture().run {
            // The outcome is passed to the base class together with a translated error message
            // before being returned.
            setShutterResult(mode.key, work, success, getTrnMsg(errorMsgTrnId, errorMsg))
            return success
        }
    }

    private fun getTrnMsg(id: Int, originMsg: String): String {
        // Falls back to the device's own message when the id has no translation.
        return mapValueTranslateCache[id] ?: originMsg
    }

    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
        protocol.record(work).run {
            setShutterResult(mode.key, work, success, getTrnMsg(errorMsgTrnId, errorMsg))
            return success
        }
    }

    override suspend fun checkPreviewEnable() {
        // An empty current mode is left alone; any other mode except "VideoCapture" and
        // "PhotoCapture" is switched to VideoCapture.
        if (currentWorkMode.value.isNotEmpty() && currentWorkMode.value != "VideoCapture" && currentWorkMode.value != "PhotoCapture") {
            setWorkMode(WorkMode(CASE_MODE_VIDEO, "VideoCapture"))
        }
    }


    //Type 1照片，类型2视频，按第 Page 页读取 16个文件
    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> {
        // Only the first page switches the device to Storage; later pages assume that mode is
        // still active.
        if (page == 0) {
            protocol.setWorkMode("Storage")
        }
        val modeName = when (type) {
            MEDIA_TYPE_PHOTO -> "Photo"
            MEDIA_TYPE_VIDEO -> "Video"
            else -> {
                // An unsupported type throws before any file count is requested.
                throw IllegalArgumentException("不支持的Type=$type")
            }
        }
        val totalCount = protocol.getMediaFileCount(modeName)
        val totalPage = totalCount / JL_MEDIA_FILE_PAGE_SIZE
        // Pages run backwards from the device's last page. With a page size of 16 and 40 files,
        // totalPage is 2 and the remainder 8, so page 0 reads device page 2, page 2 reads page 0
        // and page 3 gets -1 and an empty list. With 32 files, page 0 reads page 1. With 0 files,
        // realPage is -1 and the list is empty.
        val realPage =
            (if (totalCount % JL_MEDIA_FILE_PAGE_SIZE == 0) totalPage - 1 else totalPage) - page
        if (realPage < 0) {
            return listOf()
        }
        return protocol.getMediaFiles(modeName, realPage)

    }


    override suspend fun deleteMediaFile(path: String): Boolean {

        return protocol.deleteMediaFile(path)
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        return protocol.deleteMediaFiles(paths)

    }

    /**
     * The mode argument is not used; the value goes straight to the protocol.
     */
    override suspend fun setParameterValue(mode: String, name: String, value: String): Result {
        return protocol.setParameterValue(name, value).run {
            toResult(this)
        }
    }


    override suspend fun setParameterValue(name: String, value: String): Result {
        // Composite settings arrive as comma-separated strings and are split here; a wrong part
        // count throws IllegalArgumentException instead of returning a failed Result.
        when (name) {
            "TimeLapseMode" -> {
                val sps = value.split(",")
                if (sps.size != 2) {
                    throw IllegalArgumentException("参数格式错误  ：正确 cmd,time")
                }
                return protocol.setTimeLapse(sps[0], sps[1]).run {
                    toResult(this)
                }
            }
            "PasswordProtectionMode" -> {
                val sps = value.split(",")
                if (sps.size != 2) {
                    throw IllegalArgumentException("参数格式错误  ：正确 disable,value")
                }
                // The fields are passed in the opposite order, value first, and the flag is true
                // only when the first field equals "true" ignoring case.
                return protocol.setPasswordProtectionMode(sps[1], sps[0].toBoolean()).run {
                    toResult(this)
                }
            }
            //序列号
            "SerialNoEn" -> {
                val sps = value.split(",")
                if (sps.size != 2) {
                    throw IllegalArgumentException("参数格式错误  ：正确 disable,value")
                }
                return protocol.setSerialNoEn(sps[1], sps[0].toBoolean()).run {
                    toResult(this)
                }
            }
            "TargetRecordingTime" -> {
                val sps = value.split(",")
                if (sps.size != 3) {
                    throw IllegalArgumentException("参数格式错误  ：正确 toggle,timeStart,timeStop")
                }
                // A first field of "0" gives true and anything else false, so "0,a,b" sends true
                // with "a" and "b".
                return protocol.setTargetRecordingTime(sps[0] == "0", sps[1], sps[2]).run {
                    toResult(this)
                }
            }
            else -> {
                return protocol.setParameterValue(name, value).run {
                    toResult(this)
                }
            }

        }
    }

    /**
     * The mode argument is ignored and every parameter value is returned.
     */
    override suspend fun getParameterValues(mode: String): Map<String, String> {
        return protocol.getParameterValues()
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {
        return protocol.setWorkMode(mode.value).run {
            // Only on success is the current mode updated, followed by a 500 ms wait before
            // returning; a failure leaves the current mode unchanged.
            this@JlCase.toResult(this).apply {
                if (success) {
                    syncCurrentWorkMode(mode)
                    delay(500)
                }
            }
        }
    }

    /**
     * Menu JSON filled by connectTo or lazily below; once non-empty it is never refreshed.
     */
    private var menuJsonTextCache = ""
    override suspend fun getParameterList(mode: String, context: Context): List<Preference> {
        if (menuJsonTextCache.isEmpty()) {
            menuJsonTextCache = protocol.getMenuJson()
        }
        val values = protocol.getParameterValues()
        if (mapValueTranslateCache.isEmpty()) {
            mapValueTranslateCache = protocol.getTranslateJson("")
        }

        // Preferences are built from the menu layout, the live values and the translations
        // together.
        return JLPreferenceBuilder(menuJsonTextCache, values, mapValueTranslateCache, context).build()
    }

    override suspend fun getResolution(mode: String): String {
        return protocol.getResolution(mode, menuJsonTextCache, mapValueTranslateCache)
    }

    override suspend fun formatSDCard(): Result {
        // With no card, a default Result is returned and no format command is sent.
        if (!protocol.hasSdcard()) {
            return Result()
        }
        return protocol.formatSDCard().run {
            toResult(this)
        }
    }

    override suspend fun reset(): Result {
        return protocol.reset().run {
            toResult(this)
        }
    }

    override suspend fun setWifiInfo(name: String, password: String): Result {
        return protocol.setWifi(name, password).run {
            toResult(this)
        }
    }

    override fun createPlayerDelegate(): LiveViewPlayer.Delegate {
        return JLMJPEGPlayerDelegate(this.protocol)
    }

    override fun getVideoPreviewUrl(): String {
        return JL_VIDEO_PREVIEW_URL
    }

    override suspend fun powerOff(): Boolean {
        return protocol.powerOff()
    }

    /**
     * Only the success flag and code are carried over; the device's error message is dropped.
     */
    private fun toResult(result: JlProtocol.Response): Result {
        return Result(result.success, result.code)
    }
}
