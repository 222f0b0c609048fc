/*
 * Groups child preferences behind one row, and clicking it opens a dialog for them. Assigning
 * changeEvent stores the listener and gives the same one to every child, so a change inside the
 * screen reaches the adapter.
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.ScreenPreferenceDialog

class ScreenPreference(
    val preferences: Array<Preference>
) : Preference(),  MultiActionPreference{

    private var screenChangeEvent: PreferenceChangeEvent? = null

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        ScreenPreferenceDialog(viewDelegate.getView().context, this).show()
    }

    override var changeEvent: PreferenceChangeEvent?
        get() = screenChangeEvent
        set(value) {
            screenChangeEvent = value
            for (preference in preferences) {
                // Reads back through the getter, so each child gets the listener just stored.
                preference.changeEvent = changeEvent
            }
        }
}
