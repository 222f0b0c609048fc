/*
 * A preference that, on click, runs the base click handling and then notifies listeners of a
 * change.
 */
package cn.renvofen.caeuicore.preferences.widget

import cn.renvofen.caeuicore.preferences.Preference
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate

class ExitPreference : Preference() {

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        super.onClick(viewDelegate)

        notifyChange()
    }
}
