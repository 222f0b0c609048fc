/*
 * Gives a preference its row's view, used as the context for dialogs, and a way to request a
 * redraw of that row.
 */
package cn.renvofen.caeuicore.preferences

import android.view.View

interface PreferenceViewDelegate {
    fun getView(): View
    fun updatePreference(sender: Preference)
}
