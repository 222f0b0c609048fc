/*
 * Builds a bottom dialog from dialog_wifi and fills both fields from the preference on create. On
 * Done it checks the minimum lengths before saving. getResult reads the two EditTexts when called,
 * so it returns whatever is typed at that moment.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.Toast

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.WifiPreference

/**
 * Edits the camera's SSID and password within the preference's length bounds (0 = no bound).
 * Done writes both back to the preference and hands them on through notifyChange().
 */
class WifiPreferencesDialog(context: Context, private val preference: WifiPreference) :
    BottomSettingsDialog<Pair<String, String>>(context) {
    override fun contentLayout(): Int = R.layout.dialog_wifi

    override fun getResult(): Pair<String, String> = Pair(
        findViewById<EditText>(R.id.ssidEditText).text.toString(),
        findViewById<EditText>(R.id.passwordEditText).text.toString()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleByInternal(preference.title)
        findViewById<EditText>(R.id.ssidEditText).apply {
            // Assigning filters replaces any filters set by the layout, and a maximum of 0 or less
            // leaves them as they are.
            if (preference.ssidMaxLength > 0) filters = arrayOf(InputFilter.LengthFilter(preference.ssidMaxLength))
            setText(preference.ssid)
        }
        findViewById<EditText>(R.id.passwordEditText).apply {
            if (preference.passMaxLength > 0) filters = arrayOf(InputFilter.LengthFilter(preference.passMaxLength))
            setText(preference.password)
        }
    }

    override fun doneButtonClickEvent() {
        // The base handling runs first, before validation.
        super.doneButtonClickEvent()
        val (ssid, password) = getResult()
        // Too short a name or password shows the minimum and keeps the dialog open.
        val minLength = when {
            // The SSID is checked first, so only one minimum is shown: with minimums 1 and 8, the
            // input "cam" and "1234" shows 8.
            ssid.length < preference.ssidMinLength -> preference.ssidMinLength
            password.length < preference.passMinLength -> preference.passMinLength
            else -> -1
        }
        if (minLength != -1) {
            Toast.makeText(
                context,
                String.format(context.getString(R.string.preference_input_min_length_tip), minLength),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Both values are set before notifyChange, so anything it notifies reads the new pair, and
        // cancel then closes the dialog.
        preference.ssid = ssid
        preference.password = password
        preference.notifyChange()
        cancel()
    }
}
