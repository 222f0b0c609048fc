/*
 * Holds an on/off choice plus a text value and edits both in one dialog, with a single-choice list
 * of offText and onText above an EditText and a tips line. copy() snapshots toggle and value, and
 * restore() puts them back and calls notifyChange(true). getSetValue() encodes the pair as the
 * negated toggle, a comma, then the value. Clicks are ignored while setting is true. Otherwise OK
 * writes the dialog state into toggle and value, passes the preference to
 * viewDelegate.updatePreference and calls notifyChange, and OK stays disabled while the value is
 * on and shorter than minLength.
 */
package cn.renvofen.caeuicore.preferences

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cn.renvofen.caeuicore.R

/**
 * 可视化开关是该选项
 * @param hint 提示
 * @param maxLength 最大长度
 * @param minLength 最小长度
 * @param onText On
 * @param offText Off
 * @param toggle 开关状态，true时可编辑值
 * @param value 设置开之后的初始字符串值
 * @param tips 提示
 */
class EditValuePreference(
    val hint: String,
    val maxLength: Int,
    val minLength: Int,
    val onText: String,
    val offText: String,
    var toggle: Boolean,
    var value: String,
    val tips: String = ""
) : Preference() {

    /**
     * Snapshot taken at construction and by copy(), and read back by restore().
     */
    private var copyToggle: Boolean = toggle
    private var copyValue: String = value

    override fun restore() {
        super.restore()
        toggle = copyToggle
        value = copyValue
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyValue = value
    }

    /**
     * Example: toggle true with value "AB12" gives "false,AB12"; toggle false gives "true,"
     * followed by whatever value is held.
     */
    override fun getSetValue() = "${!toggle},$value"

    private var editSummary: String = ""

    /**
     * The setter only stores into editSummary, which the getter does not read; the shown text
     * comes from toggle, value and offText alone.
     */
    override var summary: String
        set(summary) {
            this.editSummary = summary
        }
        get() = if (toggle) value else offText

    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) {
            return
        }
        action(viewDelegate)
    }

    private fun action(viewDelegate: PreferenceViewDelegate) {

        // Index 0 is offText and index 1 is onText; the single-choice list below treats which == 1
        // as on.
        val choices = arrayOf(offText, onText)

        val context = viewDelegate.getView().context
        val text = EditText(context)
        // 20dp converted to pixels for the current screen density, used as the side margin of both
        // the edit field and the tips view.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20f,
            context.resources.displayMetrics
        ).toInt()

        val layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.WRAP_CONTENT
        )
        layoutParams.leftMargin = margin
        layoutParams.rightMargin = margin
        text.layoutParams = layoutParams
        text.setText(value)
        // Caps input at maxLength characters; minLength is enforced separately through the enabled
        // state of the OK button.
        text.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        text.hint = hint
        // While the dialog is open, the edit field's enabled state stands for the toggle, and OK
        // reads it back from here rather than from the list selection.
        text.isEnabled = toggle
        // Restricts typed characters to ASCII digits and letters.
        text.keyListener = object : DigitsKeyListener() {
            override fun getAcceptedChars(): CharArray {
                return "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm".toCharArray()
            }

            override fun getInputType(): Int {
                return InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
        val tipsView = TextView(context)
        val tipsLayoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.WRAP_CONTENT
        )
        tipsLayoutParams.leftMargin = margin
        tipsLayoutParams.rightMargin = margin
        tipsView.layoutParams = tipsLayoutParams
        tipsView.text = tips
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(text)
        layout.addView(tipsView)
        // The OK button is looked up after show(), because AlertDialog creates its buttons only
        // then; it may still be null, hence the safe calls on it.
        val button: View? = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                copy()
                // The copy() just above snapshots the previous toggle and value before they are
                // overwritten here, so restore() can bring them back.
                toggle = text.isEnabled
                value = text.text.toString()
                // Too-short input with the value on shows a toast and closes the dialog without
                // updatePreference() or notifyChange().
                if (toggle && value.length < minLength) {
                    // The resource string is a format pattern that receives minLength.
                    var string =
                        context.getString(R.string.preference_input_min_length_tip)
                    string = String.format(string, minLength)
                    Toast.makeText(
                        context,
                        string,
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog?.cancel()
                    return@setPositiveButton
                }
                // The delegate gets the updated preference before listeners are told through
                // notifyChange(), and only then is the dialog closed.
                viewDelegate.updatePreference(this)
                notifyChange()
                dialog.cancel()
            }
            .setSingleChoiceItems(choices, if (toggle) 1 else 0) { dialog, which ->
                text.isEnabled = which == 1
                // Switching to off puts the stored value back into an emptied field, so the
                // disabled field does not sit blank.
                if (which == 0) {
                    if (text.text.isEmpty()) {
                        text.setText(value)
                    }
                }
                (dialog as AlertDialog).findViewById<View>(android.R.id.button1)?.isEnabled =
                    which == 0 || text.text.length >= minLength

            }
            .show()
            .findViewById<View>(android.R.id.button1)
        // OK is enabled with the value off, or with at least minLength characters, e.g. 4 of at
        // most 8.
        button?.isEnabled = !toggle || value.length >= minLength
        // Re-checks OK on every edit; e.g. with minLength 4 and the field enabled, three
        // characters keep OK disabled and the fourth enables it.
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                button?.isEnabled = !text.isEnabled || s.length >= minLength
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }
}
