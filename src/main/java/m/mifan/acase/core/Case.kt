/*
 * Holds the constants that camera drivers and screens share, and the abstract Case base that every
 * driver extends. Subclasses do the device work in suspend functions, while the base keeps the
 * current work mode and a list of Event listeners. A driver reports shutter results, low battery
 * and resolution changes through protected helpers. The helpers post to the main looper, so
 * listeners run on the main thread whatever thread the driver used. Listeners must be bound with
 * bindEvent before the events they should receive are posted, and each one is dropped when its
 * owner is destroyed.
 */
package m.mifan.acase.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.preferences.Preference

const val PAGE_SIZE = 20                                                //每页数量
const val PARAM_TYPE_LIST = 1                                          //参数类型-列表
const val PARAM_TYPE_SWITCH = 2                                        //参数类型-开关
const val PARAM_TYPE_SDCARD = 3                                        //参数类型-SD卡
/**
 * UICustom has the same value as UINone, so the two cannot be told apart by value; a when over
 * these codes takes whichever of them is listed first.
 */
const val UINone = -1                                                   //UIView-没有UI
const val UIList = 1                                                    //UIView-列表
const val UISwitch = 2                                                  //UIView-switchview
const val UIText = 3                                                    //UIView-字幕
const val UISDFormat = 4                                                //UIView-SDFormat
const val UIReset = 5                                                   //UIView-恢复出厂
const val UIActionDialog = 6                                            //UIView-Action Dialog
const val UIInput = 7                                                   //UIView-输入
const val UIWifiSet = 8                                                 //UIView-wifi account setting
const val UICustom = -1                                                 //UIView-自定义
const val CASE_MODE_NONE = -1                                            //相机模式-运行模式无
/**
 * The video keys 1..4 must stay contiguous, because setShutterResult checks modeKey in
 * CASE_MODE_VIDEO..CASE_MODE_VIDEO_TIMELAPSE to pick the action; the photo keys 5..8 fall outside
 * that range.
 */
const val CASE_MODE_VIDEO = 1                                           //相机模式-运行模式视频
const val CASE_MODE_VIDEO_SLOW = 2                                      //相机模式-运行模式慢动作
const val CASE_MODE_VIDEO_LOOP = 3                                      //相机模式-运行模式循环录影
const val CASE_MODE_VIDEO_TIMELAPSE = 4                                 //相机模式-运行模式延时摄影
const val CASE_MODE_PHOTO = 5                                           //相机模式-运行模式拍照
const val CASE_MODE_PHOTO_TIMER = 6                                     //相机模式-运行模式定时拍照
const val CASE_MODE_PHOTO_BURST = 7                                     //相机模式-运行模式连拍
const val CASE_MODE_PHOTO_AUTO = 8                                      //相机模式-运行模式自动拍照
/**
 * These are status codes, not BatteryInfo.capacity levels: here 1 means full, while a capacity of
 * 3 means full.
 */
const val BATTERY_UNAVAILABLE = -1                                      //电池状态-无
const val BATTERY_EMPTY = 0                                             //电池状态-空
const val BATTERY_MAX = 1                                               //电池状态-满
const val BATTERY_HIGH = 2                                              //电池状态-多
const val BATTERY_MID = 3                                               //电池状态-中
const val BATTERY_LOW = 4                                               //电池状态-低
const val BATTERY_CHARGE = 5                                            //电池状态-充电
const val SHUTTER_ERROR_CODE_NONE = 0                                   //快门错误-无错误
const val SHUTTER_ERROR_CODE_NOCARD = 1                                 //快门错误-无存储卡
const val SHUTTER_ERROR_CODE_STORAGE_FULL = 2                           //快门错误-存储卡满
const val MEDIA_TYPE_NONE = 0                                           //媒体类型0-none
const val MEDIA_TYPE_PHOTO = 1                                          //媒体类型-相片
const val MEDIA_TYPE_VIDEO = 2                                          //媒体类型-视频
const val MEDIA_TYPE_ALL = -1                                          //媒体类型-全部
/**
 * setShutterResult produces only ActionStart, ActionStop and ActionOneShot; the other actions are
 * not built anywhere in this base class.
 */
const val ActionStart = 1                                               //工作模式动作-开始录像
const val ActionStop = 2                                                //工作模式动作-停止录像
const val ActionOneShot = 3                                             //工作模式动作-单张拍照
const val ActionOneShotTimer = 4                                        //工作模式动作-定时拍照
const val ActionAutoCaptureStart = 5                                    //工作模式动作-开始自动拍照
const val ActionAutoCaptureStop = 6                                     //工作模式动作-停止自动拍照

/**
 * Lets Result be written without the Case. prefix anywhere in this package.
 */
typealias Result = Case.Result

/**
 * The camera driver. Each chip has its own subclass; EmptyCase stands for no device.
 * Events (shutter result, low battery, resolution) reach the bound Case.Event listeners on the
 * main thread.
 */
abstract class Case : BaseProtocol() {

    /**
     * Every call arrives on the main thread, posted by dispatch, and listeners are called in the
     * order they were bound.
     */
    interface Event {
        fun onShutterResult(result: ShutterResult)
        fun onLowBattery()
        fun onBatteryLevelChange(level: Int)
        fun onResolutionChange(new: String, mode: Int)
    }

    /**
     * action: ActionStart / ActionStop / ActionOneShot; errorCode: SHUTTER_ERROR_CODE_*.
     */
    data class ShutterResult(
        val action: Int,
        val work: Boolean,
        val modeKey: Int,
        val success: Boolean,
        val msg: String = "",
        val errorCode: Int = SHUTTER_ERROR_CODE_NONE
    )

    /**
     * With the defaults, Result() means a failure with code -1.
     */
    data class Result(val success: Boolean = false, val code: Int = -1)

    /**
     * Posting through this handler moves callbacks off whatever thread the driver used when it
     * raised an event.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A listener bound twice is called twice per event, and each ON_DESTROY removes only one of
     * its entries.
     */
    private val events = mutableListOf<Event>()

    /**
     * Read as a property and as getCurrentWorkMode(); the JVM names keep the two apart.
     */
    @get:JvmName("currentWorkMode")
    var currentWorkMode: WorkMode = WorkMode()
        protected set

    fun getCurrentWorkMode(): WorkMode = currentWorkMode

    /**
     * Read as a property while subclasses override getChip().
     */
    @get:JvmName("chip")
    val chip: Chip get() = getChip()

    abstract fun getWorkModeList(): Array<WorkMode>
    abstract fun getChip(): Chip
    abstract suspend fun connectTo(): DeviceInfo?
    abstract suspend fun syncTime()
    abstract suspend fun powerOff(): Boolean
    abstract suspend fun capture(mode: WorkMode, work: Boolean): Boolean
    abstract suspend fun record(mode: WorkMode, work: Boolean): Boolean
    abstract suspend fun checkSdcard(): Boolean
    abstract suspend fun getMediaFiles(type: Int, page: Int): List<Media>
    abstract fun createPlayerDelegate(): LiveViewPlayer.Delegate?
    abstract suspend fun getBatteryInfo(): BatteryInfo?
    abstract suspend fun getDeviceWorkState(): WorkState?
    abstract suspend fun setParameterValue(mode: String, name: String, value: String): Result
    abstract suspend fun setParameterValue(name: String, value: String): Result
    abstract suspend fun getParameterValues(mode: String): Map<String, String>
    abstract suspend fun setWorkMode(mode: WorkMode): Result
    abstract suspend fun getParameterList(mode: String, context: Context): List<Preference>
    abstract suspend fun formatSDCard(): Result
    abstract suspend fun checkPreviewEnable()
    abstract suspend fun reset(): Result
    abstract suspend fun setWifiInfo(name: String, password: String): Result
    abstract fun getVideoPreviewUrl(): String
    abstract suspend fun showResolution(): Boolean

    /**
     * These hooks do nothing by default, so a driver without a camera event channel does not need
     * to override them.
     */
    open suspend fun startCameraEvent() {
    }

    open fun stopCameraEvent() {
    }

    open suspend fun aliveAck() {
    }

    /**
     * The listener stays bound until the owner is destroyed.
     */
    fun bindEvent(owner: LifecycleOwner, event: Event) {
        events.add(event)
        // Each binding gets its own observer, which removes only this listener and only on
        // ON_DESTROY.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) events.remove(event)
        })
    }

    private fun dispatch(block: (Event) -> Unit) {
        // Listeners are iterated over a copy, so one that unbinds during its callback does not
        // disturb the loop. Because the copy is taken when the post runs, a listener bound after
        // dispatch is called but before the post runs still receives the event.
        mainHandler.post { events.toList().forEach(block) }
    }

    /**
     * Video modes (keys 1..4) give ActionStart/ActionStop by work, photo modes give ActionOneShot.
     */
    protected fun setShutterResult(modeKey: Int, work: Boolean, success: Boolean, msg: String = "") {
        // Example: modeKey 3 with work=false gives ActionStop, and modeKey 1 with work=true gives
        // ActionStart. Any key outside 1..4, such as 5 or CASE_MODE_NONE, gives ActionOneShot
        // whatever work is. errorCode always keeps its default of SHUTTER_ERROR_CODE_NONE.
        val action = if (modeKey in CASE_MODE_VIDEO..CASE_MODE_VIDEO_TIMELAPSE) {
            if (work) ActionStart else ActionStop
        } else ActionOneShot
        val result = ShutterResult(action, work, modeKey, success, msg)
        dispatch { it.onShutterResult(result) }
    }

    protected fun sendLowBatteryEvent() {
        dispatch { it.onLowBattery() }
    }

    /**
     * This method is public, unlike the other event helpers, so code outside a Case subclass can
     * raise this event.
     */
    fun resolutionChange(res: String, modeKey: Int) {
        dispatch { it.onResolutionChange(res, modeKey) }
    }

    protected fun syncCurrentWorkMode(value: String) {
        // When nothing in the list matches, the current mode is left unchanged; when several
        // entries share the same value, the first one wins.
        getWorkModeList().firstOrNull { it.value == value }?.let { currentWorkMode = it }
    }

    protected fun syncCurrentWorkMode(mode: WorkMode) {
        // This overload stores the mode as given, without checking that it appears in
        // getWorkModeList().
        currentWorkMode = mode
    }
}
