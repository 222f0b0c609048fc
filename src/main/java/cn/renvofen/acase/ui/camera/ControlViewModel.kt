/*
 * Drives a camera control screen: it passes UI actions to the connected case device and reports
 * device events back through an Event listener. init must run first, because eventView is lateinit
 * and every callback writes to it. On ON_PAUSE the live view stops and the work mode is
 * remembered. On ON_RESUME the mode is re-sent to the device if it changed, then playback and
 * battery polling start again. Shutter results from the device restart the live view, drive the
 * record timer and show messages.
 */
package cn.renvofen.acase.ui.camera

import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import cn.renvofen.acase.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import m.mifan.acase.core.ActionOneShot
import m.mifan.acase.core.ActionStart
import m.mifan.acase.core.ActionStop
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.SHUTTER_ERROR_CODE_NOCARD
import m.mifan.acase.core.SHUTTER_ERROR_CODE_STORAGE_FULL
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.Timer
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.formatTime
import m.mifan.acase.core.viewmodel.CaseViewModel
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer

class ControlViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context), Case.Event {
    /**
     * Created once by setUpLiveViewPlayer and stays null if the case returns no player delegate,
     * so every playback call below is a no-op then.
     */
    private var liveViewPlayer: LiveViewPlayer? = null
    /**
     * Set on ON_START and cleared on ON_PAUSE; playEvent checks it so an error restart only
     * happens while the screen is visible.
     */
    private var activityVisible: Boolean = false
    /**
     * Loop condition of the battery polling coroutine; clearing it on pause ends the loop after
     * its current 8-second delay.
     */
    private var updateBatteryStatus: Boolean = false
    private var batteryStatusJob: Job? = null
    private lateinit var eventView: Event
    private var timer: Timer? = null
    /**
     * Timestamp for the debounce in powerOff; it is set only after a rejected click or a finished
     * power-off.
     */
    var lastClickTime = 0L
    private var powerOffJob: Job? = null
    /**
     * Listener given to the live view player; on STATE_PLAY_ERROR it calls play again with the
     * current mode value and true as the second argument.
     */
    private val playEvent = object : MjpegPlayer.Event {

        override fun onStateChange(state: Int) {
            if (!activityVisible) return
            if (state == MjpegPlayer.STATE_PLAY_ERROR) {   // playback ended abnormally, restart it
                println("================异常结束，尝试恢复 播放")
                liveViewPlayer?.play(case.currentWorkMode.value, true)
            }
        }
    }

    /**
     * Captured at construction and refreshed on every ON_PAUSE; resumePlay compares it with the
     * current mode.
     */
    private var lastWorkMode = case.currentWorkMode.value

    /**
     * The listener is stored before binding because device callbacks and both coroutines report
     * through it. If getDeviceWorkState returns null, an error message is shown and init finishes
     * with error true. Loading is hidden on completion, whether the coroutine finished normally,
     * failed or was cancelled.
     */
    fun init(event: Event) {
        eventView = event
        case.bindEvent(lifecycleOwner, this)
        event.onShowLoading(true)
        scope.launch { case.startCameraEvent() }
        scope.launch {
            delay(500)
            showResolution = case.showResolution()
            case.getDeviceWorkState()?.run {
                if (this@ControlViewModel.showResolution) event.onResolutionChange(res)
                // When the device is already recording, the UI gets a successful ActionStart and
                // the timer resumes from recTime, for example formatTime(65) and counting on.
                if (recording)  event.onShutterResult(
                    Case.ShutterResult(
                        ActionStart,
                        true,
                        case.currentWorkMode.key,
                        true))
                if (recording) startTimer(recTime)
                event.onInitFinish(recording, false)
            } ?: run {
                event.onShowMessage(R.string.case_ui_core_sync_state_error)
                event.onInitFinish(false, true)
            }
        }.invokeOnCompletion {
            event.onShowLoading(false)
        }
    }

    /**
     * Stays true until init reads case.showResolution(); while false, onResume, setWorkMode and
     * init skip resolution updates.
     */
    private var showResolution = true

    /**
     * The Timer is created lazily on first use and reused afterwards.
     */
    private fun startTimer(value: Int = 0, max: Int = -1) {
        if (null == timer) {
            timer = Timer(1000, ::onTimerValueChange)
        }
        timer?.start(value, max)
    }

    /**
     * Resets the display to formatTime(0) right after stopping.
     */
    private fun stopTimer() {
        timer?.stop()
        onTimerValueChange(0)
    }

    private fun onTimerValueChange(value: Int) {
        eventView.onRecordTimeChange(formatTime(value))
    }

    private fun updateBatteryStatus() {
        // A loop still waiting out its delay from before a pause is replaced, not run alongside.
        batteryStatusJob?.cancel()
        batteryStatusJob = scope.launch {
            // poll the battery level every 8 seconds while the screen is active
            while (updateBatteryStatus) {
                case.getBatteryInfo()?.let { info ->
                    eventView.onBatteryLevelChange(info.capacity)
                }
                delay(8000)
            }
        }

    }

    /**
     * The flag is set before the loop is launched so that its first while check passes.
     */
    private fun onResume() {
        updateBatteryStatus = true
        updateBatteryStatus()
        if (showResolution) {
            getCurrentResolution(case.currentWorkMode.key)
        }
    }

    private fun onPause() {
        updateBatteryStatus = false
    }

    /**
     * A second call does nothing once a player exists, even with a different viewGroup.
     */
    fun setUpLiveViewPlayer(viewGroup: ViewGroup) {
        if (null == liveViewPlayer) {
            val playDelegate = case.createPlayerDelegate() ?: return
            liveViewPlayer = LiveViewPlayer(scope, playDelegate).also {
                it.attach(viewGroup)
                it.setEventListener(playEvent)
            }
        }
    }

    /**
     * Re-sends the current mode only when it differs from the mode saved at pause, then starts
     * playback.
     */
    private fun resumePlay() {
        scope.launch {
            if (lastWorkMode != case.currentWorkMode.value) {
                case.setWorkMode(case.currentWorkMode)
            }
            liveViewPlayer?.play(case.currentWorkMode.value, true)
        }
    }

    /**
     * ON_RESUME runs resumePlay before onResume; ON_PAUSE saves the mode and stops playback.
     */
    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                resumePlay()
                onResume()
            }
            Lifecycle.Event.ON_START -> {
                activityVisible = true
            }
            Lifecycle.Event.ON_PAUSE -> {
                activityVisible = false
                onPause()
                lastWorkMode = case.currentWorkMode.value
                liveViewPlayer?.stop(true)
            }
            else -> {}
        }

    }

    /**
     * Detaches the player, stops the timer without resetting its display, and stops the device
     * event stream started in init.
     */
    override fun release() {
        super.release()
        liveViewPlayer?.detach()
        timer?.stop()
        case.stopCameraEvent()
    }

    interface Event {
        fun onShowLoading(work: Boolean)
        fun onInitFinish(working: Boolean, error: Boolean)
        fun onWorkModeChange(mode: WorkMode)
        fun onBatteryLevelChange(level: Int)
        fun onResolutionChange(resolution: String)
        fun onShutterResult(result: Case.ShutterResult)
        fun onShutter(work: Boolean)
        fun onRecordTimeChange(time: String)
        fun onShowMessage(msg: Int)
        fun onShowMessage(msg: String)
    }

    /**
     * Filled by getModeListIcon and keyed by drawable id; modes other than video or photo all
     * share key -1, so only the last of them stays mapped.
     */
    private val mapCaseMode = mutableMapOf<Int, WorkMode>()

    /**
     * An icon with no mapping yields a new WorkMode(); setWorkMode(icon) returns early when the
     * key is CASE_MODE_NONE.
     */
    fun getCaseMode(icon: Int): WorkMode {
        return mapCaseMode[icon] ?: WorkMode()
    }

    /**
     * Searches by mode key and returns -1 when no icon matches, for example before getModeListIcon
     * has run.
     */
    fun getModeIcon(mode: WorkMode): Int {
        for (key in mapCaseMode.keys) {
            if (mapCaseMode[key]?.key == mode.key) return key
        }
        return -1
    }

    /**
     * Photo mode queries "PhotoCapture"; every other mode queries "VideoCapture".
     */
    private fun getCurrentResolution(mode: Int) {
        scope.launch {
            val resolution = case.getResolution(
                when (mode) {
                    CASE_MODE_PHOTO -> "PhotoCapture"
                    else -> "VideoCapture"
                }
            )
            eventView.onResolutionChange(resolution)
        }
    }

    /**
     * Keeps the order of case.getWorkModeList(): [video, photo] gives [ic_mode_video,
     * ic_mode_capture]. It must run before icons can be resolved.
     */
    fun getModeListIcon(): Array<Int> {
        val workModeList = case.getWorkModeList()
        val size = workModeList.size
        val icons = Array(size) { -1 }
        for (i in 0 until size) {
            val mode: WorkMode = workModeList.get(i)
            val icon: Int = when (mode.key) {
                CASE_MODE_VIDEO -> R.drawable.ic_mode_video
                CASE_MODE_PHOTO -> R.drawable.ic_mode_capture
                else -> -1
            }
            mapCaseMode[icon] = mode
            icons[i] = icon
        }
        return icons
    }

    /**
     * Stops the live view before switching; the WorkMode overload starts it again.
     */
    fun setWorkMode(icon: Int) {
        val mode = getCaseMode(icon)
        if (mode.key == CASE_MODE_NONE) return
        Log.d("123->", "setWorkMode:${mode.value}")
        liveViewPlayer?.stop(true)
        setWorkMode(mode)
    }

    /**
     * After the switch and a 300 ms pause, playback restarts with mode.value whether the switch
     * succeeded or not, and then loading is hidden.
     */
    fun setWorkMode(mode: WorkMode) {
        eventView.onShowLoading(true)
        scope.launch {
            val ok = case.setWorkMode(mode).success
            delay(300)
            if (!ok) {
                eventView.onShowMessage(R.string.case_ui_core_operation_failed)
            } else {
                if (showResolution) {
                    val resolution = case.getResolution(mode.value)
                    eventView.onResolutionChange(resolution)
                }
                eventView.onWorkModeChange(mode)
            }
            liveViewPlayer?.play(mode.value, false)
            eventView.onShowLoading(false)
        }
    }

    /**
     * Only raises the busy state; the outcome arrives later in onShutterResult, which clears it.
     */
    fun shutter(mode: WorkMode, work: Boolean, isCapture: Boolean) {
        eventView.onShutter(true)
        scope.launch {
            if (!isCapture) case.record(mode, work)
            else case.capture(mode, work)
        }
    }

    /**
     * Playback restarts before the UI is told. A failure shows a message. On success, one-shot
     * shows a tip, start runs the timer from 0 and stop resets it.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        Log.d("123->", "ControlViewModel onShutterResult=$result")
        scope.launch {
            liveViewPlayer?.play(case.currentWorkMode.value, false)
            eventView.onShutterResult(result)
            eventView.onShutter(false)
            if (!result.success) {
                postMessage(result)
            } else if (result.action == ActionOneShot) {
                eventView.onShowMessage(R.string.tips_capture_success)
            } else if (result.action == ActionStart) {
                startTimer()
            } else if (result.action == ActionStop) {
                stopTimer()
            }
        }
    }

    /**
     * Uses the device's text when present; an empty msg falls back to a resource chosen by
     * errorCode.
     */
    private fun postMessage(result: Case.ShutterResult) {
        if (result.msg.isEmpty()) eventView.onShowMessage(getErrorMsg(result.errorCode))
        else eventView.onShowMessage(result.msg)
    }

    /**
     * Resolution changes for any mode other than the current one are dropped.
     */
    override fun onResolutionChange(new: String, mode: Int) {
        if (case.currentWorkMode.key == mode) eventView.onResolutionChange(new)
    }

    override fun onBatteryLevelChange(level: Int) {
        eventView.onBatteryLevelChange(level)
    }

    /**
     * The power-off runs in the background while the activity is notified at once, without waiting
     * for it.
     */
    override fun onLowBattery() {

        scope.launch {
            case.powerOff()
        }
        CameraActivity.sendLowBatteryEvent()
    }

    fun powerOff(block: (Boolean) -> Unit) {
        // A click while a power-off is still running, or within 1000 ms of the last one, reports
        // false and restarts the 1-second window.
        if (powerOffJob?.isActive == true || System.currentTimeMillis() - lastClickTime <= 1000) {
            block.invoke(false)
            lastClickTime = System.currentTimeMillis()
            return
        }

        // When the connection helper returns Chip.None, nothing happens and block is never called.
        val chip = isConnectionTargetWifi()
        if (chip == Chip.None) return
        // After block gets the power-off result, the global case instance is cleared and the
        // debounce window restarts.
        powerOffJob = scope.launch {
            block.invoke(case.powerOff())
            CaseManager.setCaseInstance(Chip.None)
            lastClickTime = System.currentTimeMillis()
        }
    }

    fun disconnect() {
        setActiveCase(Chip.None)
    }

    /**
     * Any code not listed falls back to the generic failure text.
     */
    private fun getErrorMsg(code: Int): Int {
        return when (code) {
            SHUTTER_ERROR_CODE_NOCARD -> R.string.case_ui_core_no_scard
            SHUTTER_ERROR_CODE_STORAGE_FULL -> R.string.case_ui_core_storage_FULL
            else -> R.string.case_ui_core_operation_failed
        }
    }

}
