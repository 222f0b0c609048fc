/*
 * Edits a free text value in a dialog with a single centered EditText, shows that value as its
 * summary and returns it from getSetValue(). maxLength and digits are optional limits applied each
 * time the dialog opens, and their defaults of -1 and an empty string leave input unrestricted. On
 * OK the typed text replaces value, then the base Preference click handling runs and listeners are
 * notified.
 */
package cn.renvofen.caeuicore.preferences

import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

/**
 * 输入文本的选项
 */
class InputPreferences(
    title: String,
    value: String
) : Preference(title, "") {

    var value: String = value
    /**
     * -1 means no length filter; any other value is passed to InputFilter.LengthFilter.
     */
    var maxLength = -1
    var digits = ""
    private var inputSummary: String = ""
    override var summary: String
        set(summary) {
            this.inputSummary = summary
        }
        get() {
            return value
        }

    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.getView().context
        val text = EditText(context)
        if (maxLength != -1) {
            text.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        if (digits.isNotEmpty()) {
            // Applied only when digits is non-empty; then only the characters listed in digits can
            // be typed.
            text.keyListener = object : DigitsKeyListener() {
                override fun getAcceptedChars(): CharArray {
                    return digits.toCharArray()
                }

                override fun getInputType(): Int {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
        }
        text.setText(value)
        text.gravity = Gravity.CENTER
        AlertDialog.Builder(context)
            .setView(text)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                value = text.text.toString()
                super.onClick(viewDelegate)
                notifyChange()
            }
            .show()
    }

    /**
     * 读取设置后保存的设置值(null或空字符串则不保存)
     */
    override fun getSetValue() = value
}
