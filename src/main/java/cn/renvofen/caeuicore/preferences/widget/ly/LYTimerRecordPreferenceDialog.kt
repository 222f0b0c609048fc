/*
 * Edits a single recording interval, stored in seconds on LYTimerRecordPreference. It reuses the
 * period dialog's layout, hiding rows 2 to 4 and retitling row 1. Tapping the row opens a
 * TimePreferencesDialog in hours-minutes-seconds style, preset from the stored seconds, and the
 * picked text goes straight into the row. The switch enables or greys out the row. Done parses the
 * row text back into seconds, saves it, and passes the preference to the PreferenceViewDelegate
 * before closing.
 */
package cn.renvofen.caeuicore.preferences.widget.ly

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.formatTime
import cn.renvofen.caeuicore.preferences.LYTimerRecordPreference
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate
import cn.renvofen.caeuicore.preferences.widget.BottomSettingsDialog
import cn.renvofen.caeuicore.preferences.widget.STYLE_ALL
import cn.renvofen.caeuicore.preferences.widget.TimePreferencesDialog

@SuppressLint("SetTextI18n")
class LYTimerRecordPreferenceDialog(
    context: Context,
    private val preference: LYTimerRecordPreference,
    private val viewDelegate: PreferenceViewDelegate
    ) : BottomSettingsDialog<Pair<String, String>>(context) {

    override fun getResult(): Pair<String, String> = TODO("not implemented")

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun contentLayout(): Int {
        // Shares the four-row period layout; onCreate hides the rows not used here.
        return R.layout.dialog_ly_period_preference
    }

    private lateinit var timePickDialog : TimePreferencesDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timePickDialog = TimePreferencesDialog(context)
        findViewById<LinearLayout>(R.id.viewItem1).setOnClickListener(itemClick)
        // Hidden rows get no click listener, so only row 1 can open the picker.
        findViewById<LinearLayout>(R.id.viewItem2).visibility = View.GONE
        findViewById<LinearLayout>(R.id.viewItem3).visibility = View.GONE
        findViewById<LinearLayout>(R.id.viewItem4).visibility = View.GONE
        findViewById<TextView>(R.id.viewItem1Title).setText(R.string.cam_setting_timing_interval)
        // With a single row, the picked text is written directly to viewItem1Value, so there is no
        // currentValue to track.
        timePickDialog.setDoneButtonClickEvent { _, value ->
            findViewById<TextView>(R.id.viewItem1Value).text = value
        }
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { buttonView, isChecked ->
            preference.isChecked = isChecked
            itemViewEnable(isChecked)
        }
        setTitle(preference.title)
        findViewById<TextView>(R.id.viewItem1Value).text = formatTime(preference.time)
        // The row state is set before the switch, because setting the switch to an unchanged state
        // fires no listener.
        itemViewEnable(preference.isChecked)
        findViewById<Switch>(R.id.switchView).isChecked = preference.isChecked
    }

    private fun itemViewEnable(enable: Boolean){
        findViewById<View>(R.id.viewItem1).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
    }

    /**
     * The row text is parsed into seconds, saved and notified. The delegate gets the preference
     * before cancel() closes the dialog.
     */
    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        preference.time = getTime(findViewById<TextView>(R.id.viewItem1Value).text.toString())
        preference.notifyChange()
        viewDelegate.updatePreference(preference)
        cancel()
    }


    private val itemClick = View.OnClickListener {
        when(it.id){
            R.id.viewItem1->{
                showDialog(preference.time)
            }
        }
    }

    /**
     * Opens the picker only when the formatted time has exactly three parts; unparsable parts
     * start at 0. Hours are passed the range 0..23, minutes 0..59 and seconds 5..59.
     */
    private fun showDialog(time : Int){
        val list = formatTime(time).split(":")
        if (list.size != 3){
            return
        }
        val hour = list[0].toIntOrNull() ?: 0
        val minute = list[1].toIntOrNull() ?: 0
        val sec = list[2].toIntOrNull() ?: 0
        timePickDialog.setHour(hour, 0, 23)
        timePickDialog.setMinute(minute, 0, 59)
        timePickDialog.setSec(sec, 5, 59)
        timePickDialog.style = STYLE_ALL
        timePickDialog.show()
    }


    // Parses "HH:mm:ss" into a count of seconds
    private fun getTime(formatTime : String) : Int{
        // Any text that is not exactly three colon-separated parts gives 0. For example,
        // "01:02:03" gives 3600 + 120 + 3 = 3723.
        val list = formatTime.split(":")
        if (list.size != 3){
            return 0
        }
        // An hour that does not parse makes the whole result 0.
        val hour = list[0].toIntOrNull() ?: return 0
        val minute = list[1].toIntOrNull() ?: return hour * 60 * 60
        val sec = list[2].toIntOrNull() ?: return minute * 60
        return hour * 60 * 60 + minute * 60 + sec
    }
}
