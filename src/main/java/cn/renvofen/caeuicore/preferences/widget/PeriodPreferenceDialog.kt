/*
 * Bottom sheet for a PeriodPreference: a switch plus start and stop time rows, each row opening a
 * nested TimePreferencesDialog in STYLE_HM. onCreate fills the views from the preference, and
 * edits change only the views. On done, it snapshots the preference with copy(), writes the switch
 * state and both time texts back, notifies, asks the delegate to redraw and closes.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.PeriodPreference
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate

class PeriodPreferenceDialog(context: Context,
                             private val viewDelegate: PreferenceViewDelegate,
                             private val preference: PeriodPreference) : BottomSettingsDialog<Pair<String, String>>(context) {
    override fun contentLayout(): Int = R.layout.dialog_target_time

    override fun getResult(): Pair<String, String> {
        TODO("not implemented")
    }

    override fun fullLayout(): Int = FULL_LAYOUT_ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, since it inflates the content layout that every lookup
        // below relies on.
        super.onCreate(savedInstanceState)

        val timeStartItemView = findViewById<LinearLayout>(R.id.timeStartItemView)
        timeStartItemView!!.setOnClickListener {
            // The picked time goes only into the start value text; the preference is written on
            // done.
            TimePreferencesDialog(this.context, STYLE_HM)
                .setDoneButtonClickEvent { dialog: BottomSettingsDialog<*>, time: String ->
                    val timeStartValueView = findViewById<TextView>(R.id.timeStartValueView)
                    timeStartValueView!!.text = time
                }.show()
        }
        val timeStopItemView = findViewById<LinearLayout>(R.id.timeStopItemView)
        timeStopItemView!!.setOnClickListener {
            TimePreferencesDialog(this.context, STYLE_HM)
                .setDoneButtonClickEvent { dialog: BottomSettingsDialog<*>, time: String ->
                    val view = findViewById<TextView>(R.id.timeStopValueView)
                    view!!.text = time
                }.show()
        }

        // The listener is set before isChecked is assigned below, but it fires only when that
        // assignment changes the state. The title and row visibility are therefore also set
        // directly afterwards.
        val view = findViewById<Switch>(R.id.switchView)
        view!!.setOnCheckedChangeListener { _, checked: Boolean ->
            val startItemView = findViewById<LinearLayout>(R.id.timeStartItemView)
            // Both time rows are shown only while the switch is on.
            startItemView!!.visibility = if (checked) View.VISIBLE else View.GONE

            val stopItemView = findViewById<LinearLayout>(R.id.timeStopItemView)
            stopItemView!!.visibility = if (!checked) View.GONE else View.VISIBLE

            val switchTitleView = findViewById<TextView>(R.id.switchTitleView)
            switchTitleView!!.text = if(checked) preference.onText else preference.offText
        }
        findViewById<Switch>(R.id.switchView)!!.isChecked = preference.toggle
        findViewById<TextView>(R.id.switchTitleView)!!.text = if(preference.toggle) preference.onText else preference.offText

        findViewById<TextView>(R.id.timeStartTitleView)!!.text = preference.timeStartTitle
        findViewById<TextView>(R.id.timeStopTitleView)!!.text = preference.timeStopTitle


        findViewById<TextView>(R.id.timeStartValueView)!!.text = preference.timeStart
        findViewById<TextView>(R.id.timeStopValueView)!!.text = preference.timeStop


        findViewById<LinearLayout>(R.id.timeStartItemView)!!.visibility = if(preference.toggle) View.VISIBLE else View.GONE
        // The stop row follows the start row, so both track toggle.
        findViewById<LinearLayout>(R.id.timeStopItemView)!!.visibility = if( findViewById<LinearLayout>(R.id.timeStartItemView)!!.visibility==View.VISIBLE ) View.VISIBLE else View.GONE


        // The views exist now, so the title is written to the view directly.
        setTitleByInternal(preference.title)


    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        // copy() runs before the fields change, so the snapshot holds the values from before this
        // edit.
        preference.copy()
        preference.toggle = findViewById<Switch>(R.id.switchView)!!.isChecked
        // Times are taken from the displayed text, whatever the nested pickers last wrote there.
        preference.timeStart = findViewById<TextView>(R.id.timeStartValueView)!!.text.toString()
        preference.timeStop = findViewById<TextView>(R.id.timeStopValueView)!!.text.toString()

        preference.notifyChange()
        viewDelegate.updatePreference(preference)

        // Closes the dialog once the preference is saved.
        cancel()
    }
}
