package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate
import cn.renvofen.caeuicore.preferences.TimeLapsePreference

/**
 * A bottom dialog that offers the items of a TimeLapsePreference as single-choice rows. Picking a
 * row whose cmd is non-empty opens a time picker; picking any other row clears the time. The
 * choice and the time are held in itemPosition and time until done is pressed. Done writes them
 * back, notifies listeners, refreshes the row through viewDelegate and closes. Cancelling leaves
 * the preference unchanged.
 */
class TimeLapsePreferenceDialog(
    context: Context,
    private val preference: TimeLapsePreference,
    private val viewDelegate: PreferenceViewDelegate
) : BottomSettingsDialog<Any>(context), View.OnClickListener {
    override fun getResult(): Any = TODO("not implemented")

    override fun contentLayout(): Int {
        return R.layout.dialog_timelapse
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    /**
     * Nullable because the container is looked up only in onCreate.
     */
    private var viewListContainer: ViewGroup? = null
    private var itemPosition = 0
    private var time = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Working copies start from the stored values, so done without any click writes the same
        // values back.
        time = preference.time
        itemPosition = preference.position
        viewListContainer = findViewById(R.id.viewContainer)
        viewListContainer?.let {
            preference.items.forEachIndexed { index, preferenceItem ->
                val timeLapseItemView = ItemView(context)
                // Only the row at the stored position starts checked.
                timeLapseItemView.setChecked(preference.position == index)
                timeLapseItemView.setText(preferenceItem.title)
                it.addView(timeLapseItemView)
                // The dialog is the listener for every row, so all clicks go through
                // handlerItemClick.
                timeLapseItemView.setOnClickListener(this)
            }
        }
        setTitleByInternal(preference.title)
    }

    /**
     * 选择当前item
     */
    private fun handlerItemClick(view: View) {
        viewListContainer?.let { vg ->
            var checkedPosition = -1
            val count = vg.childCount

            if (count > 0) {
                for (i in 0 until count) {
                    // The cast relies on the container holding only the ItemViews added in
                    // onCreate.
                    val viewItem = vg.getChildAt(i) as ItemView
                    // Rows are compared by reference, so at most one row ends up checked.
                    val isChecked = view == viewItem
                    if (isChecked) {
                        checkedPosition = i
                    }
                    println("====view:$view ,$viewItem")
                    viewItem.setChecked(isChecked)
                }
            }
            // A clicked view that is not in the container leaves the position and time untouched.
            if (checkedPosition != -1) {
                itemPosition = checkedPosition
                if (preference.items[checkedPosition].cmd.isNotEmpty()) {
                    // The position changes at once, but time changes only if the picker's done
                    // callback fires.
                    showTimeSetDialog(checkedPosition)
                } else {
                    time = ""
                }
            }
        }
    }

    override fun doneButtonClickEvent() {
        preference.copy()
        // The fields are assigned before notifyChange so that listeners read the new values.
        // updatePreference then rebinds the visible row.
        preference.position = itemPosition
        preference.time = time
        preference.notifyChange()
        viewDelegate.updatePreference(preference)
        cancel()
    }

    private fun showTimeSetDialog(i: Int) {
        // Parses the local "H:M:S", so a time just chosen shows again; missing or non-numeric parts
        // become 0, so "12:30" gives 12, 30, 0.
        val times = time.split(":")
        TimePreferencesDialog(context)
            .setHour(timeStrToInt(times.getOrNull(0)), -1, -1)
            .setMinute(timeStrToInt(times.getOrNull(1)), -1, -1)
            .setSec(timeStrToInt(times.getOrNull(2)), 3, -1)
            .setDoneButtonClickEvent { _, s -> time = s }
            .show()
    }

    /**
     * Null or non-numeric text such as "ab" yields 0.
     */
    private fun timeStrToInt(str: String?): Int {
        return str?.toIntOrNull() ?: 0
    }


    private fun formatTime(time: String): String {
        val sb = StringBuilder()
        val lastIndex = time.length - 1
        time.foldIndexed(0) { index: Int, acc: Int, c: Char ->
            sb.append(c)
            val newAcc = acc + 1
            if (index < lastIndex && newAcc % 2 == 0) {
                sb.append(":")
            }
            newAcc
        }
        return sb.toString()
    }

    override fun onClick(v: View) {
        handlerItemClick(v)
    }
}
