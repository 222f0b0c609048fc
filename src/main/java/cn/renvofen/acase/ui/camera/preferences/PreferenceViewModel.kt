/*
 * Runs a preferences screen and reports back only through Event callbacks, so init must come
 * before any other call because event is lateinit. Loading fetches the parameter list, hands it to
 * the screen, and then starts the keep-alive loop. Each preference change goes to setPreference,
 * which chooses a case call by preference type. A failed result rolls the preference back and
 * shows a failure message. A successful one updates the switches that depend on it and shows a
 * success message. destroy stops the keep-alive loop, applies the current work mode again, and
 * finishes the screen.
 */
package cn.renvofen.acase.ui.camera.preferences

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.acase.ui.camera.CaseViewModelEvent
import cn.renvofen.caeuicore.preferences.PeriodPreference
import cn.renvofen.caeuicore.preferences.Preference
import cn.renvofen.caeuicore.preferences.ResetPreference
import cn.renvofen.caeuicore.preferences.SDCardPreference
import cn.renvofen.caeuicore.preferences.SwitchPreference
import cn.renvofen.caeuicore.preferences.WifiPreference
import cn.renvofen.caeuicore.preferences.widget.ExitPreference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m.mifan.acase.core.Result
import m.mifan.acase.core.WorkMode

class PreferenceViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    AliveAckMixin(lifecycleOwner,context),
    Preference.PreferenceChangeEvent {
    private lateinit var event: Event

    /**
     * A string resource id for a success tip: it is set for reset and Wi-Fi changes, and -1 means
     * no tip. It is cleared when each setPreference starts and again on failure.
     */
    var customTips = -1
    private val lastWorkMode: WorkMode? = case.currentWorkMode
    private var needChangeWorkMode = false

    fun init(event: Event) {
        this.event = event
        loadPreferences()
    }

    private fun loadPreferences() {
        event.onLoading(true)
        scope.launch {

            val list=case.getParameterList("",context)
            event.onLoadPreferences(list)
            delay(500)
            startAliveAck()
        }.invokeOnCompletion { cause ->
            if (cause != null) {
                cause.printStackTrace()
            }
            event.onLoading(false)
            if (cause != null) {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
                cause.printStackTrace()
            }
        }
    }

    private fun setPreference(preference: Preference) {
        System.out.println("==============setPreference:cmd=" + preference.key + " ,value=" + preference.getSetValue() + " ,"+getResolutionValue(preference.summary))
        customTips = -1
        // A reset shows a loading view with its own message, while other changes show the plain
        // loading view.
        if (preference is ResetPreference) {
            event.onShowLoading(true, R.string.case_ui_core_resetting)
        } else {
            event.onLoading(true)
        }
        scope.launch {
            // set after a successful SD card format; parameters are then reloaded
            var didResolutionChanged = false
            // PeriodPreference and the default branch make the same setParameterValue call.
            val result: Result = if (preference is SDCardPreference) {
                val formatResult = case.formatSDCard()
                didResolutionChanged = formatResult.success
                formatResult
            } else if (preference is ResetPreference) {
                customTips = R.string.case_ui_core_reset_success
                case.reset()
            } else if (preference is WifiPreference) {
                customTips = R.string.case_ui_core_setwifi_success
                case.setWifiInfo(preference.ssid, preference.password)
            } else if (preference is PeriodPreference) {
                case.setParameterValue(preference.key, preference.getSetValue())
            } else {
                case.setParameterValue(preference.key, preference.getSetValue())
            }

            // The preference goes back to its previous value, and return@launch skips the reload,
            // the enable updates and the success message.
            if (!result.success) {
                customTips = -1
                preference.restore()
                event.onLoading(false)
                event.onShowMessage(R.string.case_ui_core_operation_failed)
                return@launch
            }

            // After a successful format, the list is loaded again. The resolution for the current
            // work mode's value is then looked up and passed to resolutionChange with that mode's
            // key.
            if (didResolutionChanged) {
                val list=case.getParameterList("",context)
                event.onLoadPreferences(list)
                val value = case.currentWorkMode.value
                val s = case.getResolution(value)
                case.resolutionChange(s, case.currentWorkMode.key)
            }


            needChangeWorkMode = case.isResolutionParameter(preference.key)
            updatePreferenceEnable(preference)
            delay(500)
            event.onLoading(false)
            // For example, a VideoResolution summary of "1920x1080P30" parses to 1080, so the
            // resolution tip is shown instead of the generic success message.
            val message =
                if ((preference.key == "VideoResolution") && getResolutionValue(
                        preference.summary
                    ) >= 1080
                ) {
                    R.string.tips_set_video_resolution
                } else {
                    R.string.case_ui_core_operation_success
                }

            event.onShowMessage(message)


            // The screen finishes only after the success message has been sent.
            if (preference is ExitPreference) {
                event.onFinish()
            }

        }
    }

    /**
     * This takes the digits between the first "x" and the next "P", so "3840x2160P30" gives 2160.
     * It returns 0 when "x" is missing, when no "P" follows it (for example "720P"), or when the
     * text between them is not a number.
     */
    private fun getResolutionValue(res:String):Int{
        val xIndex = res.indexOf("x")
        if (xIndex==-1)return 0
        val pIndex = res.indexOf("P", xIndex)
        if (pIndex<=xIndex)return  0
        val s = res.substring(xIndex+1,pIndex)
        return s.toIntOrNull()?:0
    }


    /**
     * The restore flag is ignored, and every change is applied through setPreference.
     */
    override fun onPreferenceChange(preference: Preference, restore: Boolean) {
        setPreference(preference)
    }

    /**
     * For a switch, each associated key is enabled while the switch is unchecked and disabled
     * while it is checked.
     */
    private fun updatePreferenceEnable(preference: Preference) {
        if (preference is SwitchPreference) {
            val associateKey = preference.associateKey
            if (associateKey.isNotEmpty()) {
                val enable = !preference.isChecked
                for (pref in associateKey) {
                    event.onPreferenceEnableUpdate(pref, enable)
                }
            }
        }
    }

    /**
     * Loading stays visible until setWorkMode returns, and then the screen is told to finish.
     */
    fun destroy() {
        event.onLoading(true)
        scope.launch {
            stopAliveAck()
            case.setWorkMode(case.currentWorkMode)
            event.onLoading(false)
            event.onFinish()
        }
    }

    /**
     * Implemented by the screen to receive the loaded list, enable changes, loading state and the
     * finish signal.
     */
    interface Event : CaseViewModelEvent {
        fun onLoadPreferences(prefs: List<Preference>)
        fun onPreferenceEnableUpdate(key: String, enable: Boolean)
        fun onShowLoading(loading: Boolean, message: Int)
        fun onFinish()
    }

}
