/*
 * A switch with one time number, edited in an LYTimerRecordPreferenceDialog. copy() and restore()
 * snapshot and roll back the checked state and time, and restore also calls notifyChange(true).
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.ly.LYTimerRecordPreferenceDialog

/**
 * 计时开关
 */
class LYTimerRecordPreference(
    onValue: String,
    offValue: String,
    isChecked: Boolean,
    var time: Int
) : SwitchPreference(onValue, offValue, isChecked) {
    //一次修改备份
    private var copyCheck = false
    private var copyTime = 0
    override fun copy() {
        copyCheck = isChecked
        copyTime = time
    }

    override fun restore() {
        time = copyTime
        isChecked = copyCheck
        notifyChange(true)
    }


    /**
     * Checked yields onValue, a bar and the time, e.g. "on|30"; unchecked yields offValue alone,
     * with no time field.
     */
    override fun getSetValue(): String {
        if (isChecked) {

            return "$onValue|$time"
        }
        return offValue
    }


    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.getView().context
        LYTimerRecordPreferenceDialog(context, this, viewDelegate).show()
    }
}
