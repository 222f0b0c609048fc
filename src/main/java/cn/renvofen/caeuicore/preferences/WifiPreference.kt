/*
 * A preference holding ssid, password and their length limits, edited through
 * WifiPreferencesDialog on click.
 */
package cn.renvofen.caeuicore.preferences

import cn.renvofen.caeuicore.preferences.widget.WifiPreferencesDialog

class WifiPreference(
    var ssid: String,
    var password: String,
    val ssidMinLength: Int,
    val passMinLength: Int,
    val ssidMaxLength: Int,
    val passMaxLength: Int
) :
    Preference(), MultiActionPreference {


    /**
     * The dialog gets this preference itself, not its field values.
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        WifiPreferencesDialog(
            viewDelegate.getView().context,
            this
        ).show()
    }
}
