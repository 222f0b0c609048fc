/*
 * Offers a single choice from a fixed array of Entry name/value pairs: entryValue holds the chosen
 * value, and the summary shows the matching entry name, or an empty string when none matches.
 * Unless setting is true, a click snapshots with copy() and opens a single-choice dialog. Picking
 * an item sets entryValue, runs the base click handling, notifies listeners and closes the dialog
 * at once, with no OK step. restore() reverts to the snapshot.
 */
package cn.renvofen.caeuicore.preferences

import android.util.Log

import androidx.appcompat.app.AlertDialog

/**
 * 列表单选的选项
 * @param title 主标题
 * @param entries 选项列表
 * @param entryValue 当前选中项的值
 */
class ListPreference(
    title: String,
    val entries: Array<Entry>,
    var entryValue: String
) : Preference(title, ""), MultiActionPreference {
    /**
     * Builds entries whose values are their positions as strings, e.g. ["Low", "High"] gives Low
     * with "0" and High with "1", so entryValue must be an index string.
     */
    constructor(title: String, entries: Array<String>, entryValue: String)
            : this(title, Array(entries.size) { i -> Entry(entries[i], i.toString()) }, entryValue)

    private var copyEntryValue = entryValue
    override fun restore() {
        super.restore()
        entryValue = copyEntryValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyEntryValue = entryValue
    }

    override fun getSetValue() = entryValue

    /**
     * Linear scan returning the index of the first entry whose value equals the argument, or -1;
     * with duplicate values the earlier entry wins.
     */
    private fun findIndexOfValue(value: String): Int {
        val size = entries.size
        for (i in 0 until size) {
            if (entries[i].value == value) {
                return i
            }
        }
        return -1
    }


    private var listSummary: String = ""
    override var summary: String
        set(summary) {
            this.listSummary = summary
        }
        get() {
            val index = findIndexOfValue(entryValue)
            return if (index >= 0) entries[index].name else ""
        }

    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) {
            return
        }
        val names: Array<String> = Array(entries.size) { i ->
            entries[i].name
        }
        entries.forEach {
            Log.d("123->", "选项=$it")
        }
        copy()
        // -1 when entryValue matches no entry, and the list then opens with nothing checked.
        val checkedIndex = findIndexOfValue(entryValue)
        AlertDialog.Builder(viewDelegate.getView().context)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(names, checkedIndex) { dialog, which ->
                entryValue = entries[which].value
                super.onClick(viewDelegate)
                notifyChange()
                dialog.cancel()
            }
            .show()
    }

}
