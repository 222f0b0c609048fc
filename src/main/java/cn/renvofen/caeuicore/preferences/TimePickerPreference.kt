/*
 * Keeps a time as one Int, edited in a TimePreferencesDialog bounded by min and max and shown
 * through a formatted summary. Each edit calls copy() before writing, so restore() can bring back
 * the earlier value.
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.formatTimeOptionalHours
import cn.renvofen.caeuicore.getFormatTimeArray
import cn.renvofen.caeuicore.preferences.widget.STYLE_MS
import cn.renvofen.caeuicore.preferences.widget.TimePreferencesDialog

class TimePickerPreference(private val min: Int,
                           private val max: Int,

                           private var value: Int,
                           private val style: Int = STYLE_MS) : Preference() {
    private var copyValue: Int = 0

    override fun copy() {
        super.copy()
        copyValue = value
    }

    override fun getSetValue(): String = value.toString()

    // The summary is always derived from the current value
    override var summary: String
        set(value) {

        }
        get() = formatTimeOptionalHours(value)

    override fun restore() {
        super.restore()
        value = copyValue
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {

        val dialog = TimePreferencesDialog(viewDelegate.getView().context, style)
        dialog
            .setDoneButtonClickEvent { _, s ->
                copy()
                // copyValue now holds the value from before this edit.
                value = getTime(s)
                notifyChange()
                viewDelegate.updatePreference(this@TimePickerPreference)
            }

        val minArray = getFormatTimeArray(min)
        val maxArray = getFormatTimeArray(max)
        // Indexes 0, 1 and 2 of each array go to the hour, minute and second setters, bounded by
        // min and max.
        val valueArray = getFormatTimeArray(value)
        dialog.setTitle(title)
        dialog.setHour(valueArray[0], minArray[0], maxArray[0])
        dialog.setMinute(valueArray[1], minArray[1], maxArray[1])
        dialog.setSec(valueArray[2], minArray[2], maxArray[2])
        dialog.show()

    }

    /**
     * Gives the first field times 60 plus the second, e.g. "2:15" gives 135. Anything but exactly
     * two fields, or a non-numeric first field, gives 0; a non-numeric second field gives the
     * first times 60.
     */
    private fun getTime(formatTime: String): Int {
        val list = formatTime.split(":")
        if (list.size != 2) {
            return 0
        }

        val hour = list[0].toIntOrNull() ?: return 0

        val minute = list[1].toIntOrNull() ?: return hour * 60

        return hour * 60 + minute

    }

}
