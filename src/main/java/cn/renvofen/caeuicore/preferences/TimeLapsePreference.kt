/*
 * Stores a selected index into items plus a time string, opens a dialog on click, and sends both
 * as "position,time". copy() snapshots both values and restore() brings them back with a restore
 * notification.
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.TimeLapsePreferenceDialog

class TimeLapsePreference(
    val items: Array<TimeSetItem>,
    var position: Int,
    var time: String
) : Preference() {

    private var copyPosition = position
    private var copyTime: String = time


    override fun restore() {
        super.restore()
        position = copyPosition
        time = copyTime
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyPosition = position
        copyTime = time
    }

    override var summary: String
        get() {
            // An index outside items gives an empty summary; with two items, position 1 shows
            // items[1].title, while position 5 shows "".
            return items.getOrNull(position)?.title ?: ""
        }
        set(value) {
            timeLapseSummary = value
        }
    private var timeLapseSummary = ""

    override fun getSetValue(): String {
        // For example, position 2 and time "10" give "2,10".
        return "$position,$time"
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        TimeLapsePreferenceDialog(viewDelegate.getView().context, this, viewDelegate).show()
    }

}
