/*
 * Edits two time periods, each with a start and a stop, in a bottom sheet. Its four rows show the
 * LYPeriodPreference times, and its switch enables or greys out those rows. Tapping a row records
 * that row's value TextView in currentValue and opens one shared TimePreferencesDialog, preset
 * from the stored minutes. The picker's done callback writes the picked text into whichever row
 * was recorded. On done, all four row texts are parsed back into minutes and stored on the
 * preference, which is then handed to the PreferenceViewDelegate before the dialog closes.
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
import cn.renvofen.caeuicore.formatTimeOptionalHours
import cn.renvofen.caeuicore.preferences.LYPeriodPreference
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate
import cn.renvofen.caeuicore.preferences.widget.BottomSettingsDialog
import cn.renvofen.caeuicore.preferences.widget.STYLE_HM
import cn.renvofen.caeuicore.preferences.widget.TimePreferencesDialog

@SuppressLint("SetTextI18n")
class LYPeriodPreferenceDialog(
    context: Context,
    private val preference: LYPeriodPreference,
    private val viewDelegate: PreferenceViewDelegate
    ) : BottomSettingsDialog<Pair<String, String>>(context) {

    override fun getResult(): Pair<String, String> = TODO("not implemented")

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_ly_period_preference
    }

    /**
     * The row value view that the picker's done callback writes into. It is set again on every row
     * tap, so one picker instance can serve all four rows.
     */
    private var currentValue: TextView? = null
    /**
     * Created once in onCreate and reused for every row, so its done callback is registered only
     * once.
     */
    private lateinit var timePickDialog : TimePreferencesDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before the row listeners run, because each tap calls showDialog on it.
        timePickDialog = TimePreferencesDialog(context)
        findViewById<LinearLayout>(R.id.viewItem1).setOnClickListener(itemClick)
        findViewById<LinearLayout>(R.id.viewItem2).setOnClickListener(itemClick)
        findViewById<LinearLayout>(R.id.viewItem3).setOnClickListener(itemClick)
        findViewById<LinearLayout>(R.id.viewItem4).setOnClickListener(itemClick)
        timePickDialog.setDoneButtonClickEvent { _, value ->
            currentValue?.text = value
        }
        // Writes isChecked onto the preference object as soon as the switch moves, without waiting
        // for done.
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { buttonView, isChecked ->
            preference.isChecked = isChecked
            itemViewEnable(isChecked)
        }
        setTitle(preference.title)
        findViewById<TextView>(R.id.viewItem1Value).text = formatTimeOptionalHours(preference.time1Start)
        findViewById<TextView>(R.id.viewItem2Value).text = formatTimeOptionalHours(preference.time1Stop)
        findViewById<TextView>(R.id.viewItem3Value).text = formatTimeOptionalHours(preference.time2Start)
        findViewById<TextView>(R.id.viewItem4Value).text = formatTimeOptionalHours(preference.time2Stop)
        // Rows are enabled from the stored flag before the switch is set. Setting a switch to the
        // state it already has fires no listener, so this call keeps the rows in step in that case
        // too.
        itemViewEnable(preference.isChecked)
        findViewById<Switch>(R.id.switchView).isChecked = preference.isChecked
    }

    /**
     * Disabled rows ignore taps and are drawn at half opacity; enabled rows are fully opaque.
     */
    private fun itemViewEnable(enable: Boolean){
        findViewById<View>(R.id.viewItem1).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<View>(R.id.viewItem2).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<View>(R.id.viewItem3).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<View>(R.id.viewItem4).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
    }

    /**
     * Base handling runs first. The four texts are then saved and notified, and the delegate
     * receives the updated preference before cancel() closes this dialog.
     */
    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        // The displayed "HH:mm" texts are parsed back here, so a row never opened keeps its
        // formatTimeOptionalHours text.
        preference.time1Start = getTime(findViewById<TextView>(R.id.viewItem1Value).text.toString())
        preference.time1Stop = getTime(findViewById<TextView>(R.id.viewItem2Value).text.toString())
        preference.time2Start = getTime(findViewById<TextView>(R.id.viewItem3Value).text.toString())
        preference.time2Stop = getTime(findViewById<TextView>(R.id.viewItem4Value).text.toString())
        preference.notifyChange()
        viewDelegate.updatePreference(preference)
        cancel()
    }


    /**
     * Rows 1 and 2 are the first period's start and stop, and rows 3 and 4 are the second
     * period's. Each tap presets the picker from the stored value, not from the row's current
     * text, so a time picked but not yet saved is not shown when the row is reopened.
     */
    private val itemClick = View.OnClickListener {
        when(it.id){
            R.id.viewItem1->{
                currentValue = findViewById<TextView>(R.id.viewItem1Value)
                showDialog(preference.time1Start)
            }
            R.id.viewItem2->{
                currentValue = findViewById<TextView>(R.id.viewItem2Value)
                showDialog(preference.time1Stop)
            }
            R.id.viewItem3->{
                currentValue = findViewById<TextView>(R.id.viewItem3Value)
                showDialog(preference.time2Start)
            }
            R.id.viewItem4->{
                currentValue = findViewById<TextView>(R.id.viewItem4Value)
                showDialog(preference.time2Stop)
            }
        }
    }

    /**
     * Splits the formatted time on ':' and returns without opening the picker unless there are
     * exactly two parts. A part that does not parse starts at 0. Hours are bounded 0..23 and
     * minutes 0..59, shown in hour-minute style.
     */
    private fun showDialog(time : Int){
        val list = formatTimeOptionalHours(time).split(":")
        if (list.size != 2){
            return
        }
        val hour = list[0].toIntOrNull() ?: 0
        val minute = list[1].toIntOrNull() ?: 0
        timePickDialog.setHour(hour, 0, 23)
        timePickDialog.setMinute(minute, 0, 59)
        timePickDialog.style = STYLE_HM
        timePickDialog.show()
    }


    // Parses "HH:mm" into a count of minutes
    private fun getTime(formatTime : String) : Int{
        // Any text that is not exactly two colon-separated parts gives 0. For example, "07:30"
        // gives 7 * 60 + 30 = 450.
        val list = formatTime.split(":")
        if (list.size != 2){
            return 0
        }
        // An hour that does not parse makes the whole result 0.
        val hour = list[0].toIntOrNull() ?: return 0
        val minute = list[1].toIntOrNull() ?: return hour * 60 * 60
        return hour * 60 + minute
    }
}
