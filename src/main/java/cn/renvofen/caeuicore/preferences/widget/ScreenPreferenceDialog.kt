/*
 * A bottom settings dialog that lists a ScreenPreference's child preferences under its title, with
 * the done button hidden. Its result is always the constant 0.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.PreferenceAdapter
import cn.renvofen.caeuicore.preferences.ScreenPreference
import cn.renvofen.caeuicore.widget.NiceLinearLayoutManager

import kotlinx.android.synthetic.main.dialog_screen.*

class ScreenPreferenceDialog(context: Context, private val preference: ScreenPreference) :
    BottomSettingsDialog<Any>(context) {
    override fun getResult(): Any = 0

    override fun contentLayout(): Int {
        return R.layout.dialog_screen
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleByInternal(preference.title)
        // The adapter receives the parent's changeEvent so that child preferences report their
        // changes through it. toList() submits a snapshot copy of the children.
        recyclerView.adapter = PreferenceAdapter(preference.changeEvent).apply {
            submitList(preference.preferences.toList())
        }
        recyclerView.layoutManager = NiceLinearLayoutManager(context)
        hideDoneButton()

    }
}
