package m.mifan.acase.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.caeuicore.preferences.Preference

/**
 * The camera driver. Each chip has its own subclass; EmptyCase stands for no device.
 * Events (shutter result, low battery, resolution) reach the bound Case.Event listeners on the
 * main thread.
 */
abstract class Case : BaseProtocol() {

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

    data class Result(val success: Boolean = false, val code: Int = -1)

    private val mainHandler = Handler(Looper.getMainLooper())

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
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) events.remove(event)
        })
    }

    private fun dispatch(block: (Event) -> Unit) {
        mainHandler.post { events.toList().forEach(block) }
    }

    /**
     * Video modes (keys 1..4) give ActionStart/ActionStop by work, photo modes give ActionOneShot.
     */
    protected fun setShutterResult(modeKey: Int, work: Boolean, success: Boolean, msg: String = "") {
        val action = if (modeKey in CASE_MODE_VIDEO..CASE_MODE_VIDEO_TIMELAPSE) {
            if (work) ActionStart else ActionStop
        } else ActionOneShot
        val result = ShutterResult(action, work, modeKey, success, msg)
        dispatch { it.onShutterResult(result) }
    }

    protected fun sendLowBatteryEvent() {
        dispatch { it.onLowBattery() }
    }

    fun resolutionChange(res: String, modeKey: Int) {
        dispatch { it.onResolutionChange(res, modeKey) }
    }

    protected fun syncCurrentWorkMode(value: String) {
        getWorkModeList().firstOrNull { it.value == value }?.let { currentWorkMode = it }
    }

    protected fun syncCurrentWorkMode(mode: WorkMode) {
        currentWorkMode = mode
    }
}
