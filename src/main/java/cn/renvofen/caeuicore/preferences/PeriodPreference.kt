/*
 * Holds an on/off toggle plus a start and stop time, opens a period dialog when clicked, and
 * reports all three as one comma-joined value. copy() snapshots the toggle and both times into
 * private fields. restore() puts them back and calls notifyChange with the restore flag set, so
 * the adapter redraws instead of forwarding a change.
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.PeriodPreferenceDialog

class PeriodPreference(
    val onText: String,
    val onValue: String,
    val offText: String,
    val offValue: String,
    var toggle: Boolean,
    val timeStartTitle: String,
    val timeStopTitle: String,
    var timeStart: String,
    var timeStop: String,

    // 当前状态对应指令
    val startCmd: String,
    val stopCmd: String
) : Preference() {

    private var copyToggle: Boolean = toggle
    private var copyTimeStart: String = timeStart
    private var copyTimeStop: String = timeStop


    /**
     * Fills onValue with "On", offValue with "off" and both commands with empty strings.
     */
    constructor(
        onText: String,
        offText: String,
        toggle: Boolean,
        timeStartTitle: String,
        timeStopTitle: String,
        timeStart: String,
        timeStop: String
    ) : this(
        onText, "On", offText, "off", toggle, timeStartTitle, timeStopTitle, timeStart, timeStop, "", ""
    )

    override var summary: String
        get() {
            // When the toggle is on, timeStart "8:00" and timeStop "9:00" give "8:00 - 9:00"; when
            // it is off, offText is shown instead.
            return if (toggle) "$timeStart - $timeStop"
            else offText
        }
        set(value) {
            periodSummary = value
        }

    private var periodSummary: String = ""
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // Clicks are ignored between beginSetting() and completeSetting().
        if (setting) return
        val context = viewDelegate.getView().context
        PeriodPreferenceDialog(context, viewDelegate, this).show()
    }

    /**
     * For example, the toggle on with onValue "On" and times "8:00" and "9:00" gives
     * "On,8:00,9:00".
     */
    override fun getSetValue(): String = "${if (toggle) onValue else offValue},$timeStart,$timeStop"

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyTimeStart = timeStart
        copyTimeStop = timeStop
    }

    override fun restore() {
        super.restore()
        toggle = copyToggle
        timeStart = copyTimeStart
        timeStop = copyTimeStop
        notifyChange(true)
    }
}
