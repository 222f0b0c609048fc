/*
 * A switch that also carries two time ranges, each a start and a stop, edited in an
 * LYPeriodPreferenceDialog that receives this preference and the view delegate. copy() snapshots
 * the checked state and the four times, and restore() writes them back and calls
 * notifyChange(true).
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.ly.LYPeriodPreferenceDialog

/**
 * 分时段的开关选项
 */
class LYPeriodPreference(onValue: String, offValue: String, isChecked: Boolean) :
    SwitchPreference(onValue, offValue, isChecked) {

    //一次修改备份
    private var copyToggle: Boolean = false
    private var copyTime1Start = 0
    private var copyTime1Stop = 0
    private var copyTime2Start = 0
    private var copyTime2Stop = 0
    var time1Start = 0
    var time1Stop = 0
    var time2Start = 0
    var time2Stop = 0
    var value = ""
    override fun copy() {
        copyToggle = isChecked
        copyTime1Start = time1Start
        copyTime1Stop = time1Stop
        copyTime2Start = time2Start
        copyTime2Stop = time2Stop
    }

    override fun restore() {
        time1Start = copyTime1Start
        time1Stop = copyTime1Stop
        time2Start = copyTime2Start
        time2Stop = copyTime2Stop
        isChecked = copyToggle
        notifyChange(true)
    }

    /**
     * Checked gives onValue and the four times joined by bars, e.g. "1|480|720|840|1080" for
     * onValue "1"; unchecked gives offValue and four bars, keeping five fields.
     */
    override fun getSetValue(): String {
        if (isChecked) {
            return "$onValue|$time1Start|$time1Stop|$time2Start|$time2Stop"
        }
        return "$offValue||||"
    }

    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.getView().context
        LYPeriodPreferenceDialog(context, this, viewDelegate).show()
    }
}
