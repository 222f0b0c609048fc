/*
 * A dialog built on BottomSettingsDialog<String> where the user keys in a time with digit buttons,
 * and it is returned as a colon-joined string. Callers may chain setHour, setMinute and setSec
 * before show to preset values and per-field bounds. On each show the fields are reset, the first
 * field for the style is picked and presets are applied. Digit clicks go to setValue, which fills
 * the selected field two digits at a time and moves the selection on. checkBound clamps every
 * field on each digit, on done and in getResult. The shared state is index, numberStr and the
 * bound arrays, all indexed 0 seconds, 1 minutes, 2 hours.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import cn.renvofen.caeuicore.R

/**
 * These values choose which fields show and how getResult joins them; any other value acts like
 * STYLE_ALL in show, backspace and getResult.
 */
const val STYLE_ALL = 0
const val STYLE_HM = 1
const val STYLE_MS = 2

/**
 * style is read on each show, backspace, setValue and getResult, so a change made between shows
 * takes effect on the next show.
 */
class TimePreferencesDialog(context: Context, var style: Int = STYLE_ALL) :
    BottomSettingsDialog<String>(context) {
    override fun contentLayout(): Int {
        return R.layout.dialog_time;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every button, field and label shares onClickEvent, which dispatches on the view id.
        findViewById<TextView>(R.id.number0View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number1View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number2View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number3View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number4View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number5View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number6View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number7View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number8View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number9View).setOnClickListener(onClickEvent)

        findViewById<TextView>(R.id.hourTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.hourNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secNameTextView).setOnClickListener(onClickEvent)

        findViewById<ImageButton>(R.id.backspaceView).setOnClickListener(onClickEvent)
    }

    override fun show() {
        super.show()
        // Each show first restores all fields to visible and "00", so hiding or values from an
        // earlier show or style don't carry over.
        findViewById<TextView>(R.id.secTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.secNameTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.hourTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.hourNameTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.secTextView).text = "00"
        findViewById<TextView>(R.id.minuteTextView).text = "00"
        findViewById<TextView>(R.id.hourTextView).text = "00"
        // STYLE_HM starts on minutes because its seconds are hidden; the other styles start on
        // seconds.
        when (style) {
            STYLE_ALL -> {
                select(0)
            }
            STYLE_HM -> {
                select(1)
                findViewById<TextView>(R.id.secTextView).visibility = View.GONE
                findViewById<TextView>(R.id.secNameTextView).visibility = View.GONE
            }
            STYLE_MS -> {
                select(0)
                findViewById<TextView>(R.id.hourTextView).visibility = View.GONE
                findViewById<TextView>(R.id.hourNameTextView).visibility = View.GONE
            }
            else -> {
                select(0)
            }
        }
        // Presets apply only after a setter has run, and they are not range-checked against
        // minimums until the next checkBound.
        if (_hour.isNotEmpty()) {
            findViewById<TextView>(R.id.hourTextView).text = _hour
        }
        if (_minute.isNotEmpty()) {
            findViewById<TextView>(R.id.minuteTextView).text = _minute
        }
        if (_sec.isNotEmpty()) {
            findViewById<TextView>(R.id.secTextView).text = _sec
        }
    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        checkBound()
        cancel()
    }

    /**
     * Per-field bounds indexed like index: seconds, minutes, hours, defaulting to 0..59, 0..59 and
     * 0..23.
     */
    private val maxValueArray = intArrayOf(59, 59, 23)
    private val minValueArray = intArrayOf(0, 0, 0)

    fun setHour(h: Int, min: Int, max: Int): TimePreferencesDialog {
        // The preset is capped by the hour max in effect before this call, because setMinAndMax
        // runs after it; on a fresh dialog setHour(30, 0, 40) stores "23" yet allows 40 later.
        // Only an upper cap is applied. The method returns this for chaining.
        _hour = "%02d".format(h.coerceAtMost(maxValueArray[2]))
        setMinAndMax(min, max, 2, 23)
        return this
    }

    /**
     * A negative min or max leaves that bound unchanged. When max is below the given min, the max
     * falls back to defaultMax; for hours, min 20 with max 10 gives 20..23.
     */
    private fun setMinAndMax(min: Int, max: Int, index: Int, defaultMax: Int) {
        if (min >= 0) minValueArray[index] = min
        if (max >= 0) {
            maxValueArray[index] = max
        }
        if (max >= 0) {
            if (max < min) {
                maxValueArray[index] = defaultMax
            } else {
                maxValueArray[index] = max
            }
        }
    }

    fun setMinute(m: Int, min: Int, max: Int): TimePreferencesDialog {
        // Like setHour, this caps by the minute max set before this call.
        _minute = "%02d".format(m.coerceAtMost(maxValueArray[1]))
        setMinAndMax(min, max, 1, 59)
        return this
    }

    fun setSec(s: Int, min: Int, max: Int): TimePreferencesDialog {
        // Like setHour, this caps by the second max set before this call.
        _sec = "%02d".format(s.coerceAtMost(maxValueArray[0]))
        setMinAndMax(min, max, 0, 59)
        return this
    }

    private var _hour = ""
    private var _minute = ""
    private var _sec = ""

    override fun getResult(): String {
        // Fields are clamped before they are read. In STYLE_HM, hour 1 and minute 5 give "01:05";
        // the hidden field is still parsed but left out.
        checkBound()
        val h = findViewById<TextView>(R.id.hourTextView).text.toString()
        val m = findViewById<TextView>(R.id.minuteTextView).text.toString()
        val s = findViewById<TextView>(R.id.secTextView).text.toString()
        return when (style) {
            STYLE_HM -> {
                "${h}:${m}"
            }
            STYLE_MS -> {
                "${m}:${s}"
            }
            else -> {
                "${h}:${m}:${s}"
            }
        }
    }

    /**
     * The selected field: 0 seconds, 1 minutes, 2 hours; 3 means past the last field, and digits
     * are then ignored.
     */
    private var index = 0

    /**
     * Digits typed into the current field since it was selected. It is reset by select and after
     * two digits, so it holds at most two characters.
     */
    private var numberStr = ""

    private fun backspace() {
        // Once every field has been filled, backspace clears all of them and restarts at the
        // style's first field.
        if (index >= 3) {
            findViewById<TextView>(R.id.secTextView).text = "00";
            findViewById<TextView>(R.id.minuteTextView).text = "00";
            findViewById<TextView>(R.id.hourTextView).text = "00";
            select(when (style) {
                STYLE_HM -> {
                    1
                }
                else -> {
                    0
                }
            })
        } else {
            // Otherwise only the current field is cleared, digits typed into it included.
            numberStr = ""
            val view = (when (index) {
                0 -> {
                    findViewById<TextView>(R.id.secTextView)
                }
                1 -> {
                    findViewById<TextView>(R.id.minuteTextView)
                }
                else -> {
                    findViewById<TextView>(R.id.hourTextView)
                }
            })
            view.text = "00";
        }
    }

    private fun select(index: Int) {
        // Any change of selection discards partly typed digits, so one digit then a tap on another
        // field leaves that field as, for example, "07".
        this.index = index
        numberStr = ""
        tintTextView(index)
    }

    private val onClickEvent = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.number0View, R.id.number1View, R.id.number2View, R.id.number3View, R.id.number4View, R.id.number5View, R.id.number6View, R.id.number7View, R.id.number8View, R.id.number9View -> {
                    // The digit buttons pass their own label text, which setValue parses with
                    // toInt, so a non-numeric label would throw NumberFormatException.
                    setValue((v as TextView).text.toString())
                }
                R.id.hourTextView, R.id.hourNameTextView -> {
                    select(2)
                }
                R.id.minuteTextView, R.id.minuteNameTextView -> {
                    select(1)
                }
                R.id.secTextView, R.id.secNameTextView -> {
                    select(0)
                }
                R.id.backspaceView -> {
                    backspace()
                }
            }
        }
    }

    private fun tintTextView(index: Int) {
        // Each label mirrors its field's selected state; index 3 clears all highlighting.
        findViewById<TextView>(R.id.secTextView).isSelected = index == 0
        findViewById<TextView>(R.id.secNameTextView).isSelected =
            findViewById<TextView>(R.id.secTextView).isSelected
        findViewById<TextView>(R.id.minuteTextView).isSelected = index == 1
        findViewById<TextView>(R.id.minuteNameTextView).isSelected =
            findViewById<TextView>(R.id.minuteTextView).isSelected
        findViewById<TextView>(R.id.hourTextView).isSelected = index == 2
        findViewById<TextView>(R.id.hourNameTextView).isSelected =
            findViewById<TextView>(R.id.hourTextView).isSelected
    }

    private fun setValue(v: String) {
        // Input is ignored after the last field until backspace or a tap on a field.
        if (index >= 3) {
            return
        }
        numberStr += v
        tintTextView(index)
        // numberStr has at most two digits here, so number lies in 0..99.
        val number = numberStr.toInt()
        val view = (when (index) {
            0 -> {
                findViewById<TextView>(R.id.secTextView)
            }
            1 -> {
                findViewById<TextView>(R.id.minuteTextView)
            }
            else -> {
                findViewById<TextView>(R.id.hourTextView)
            }
        })
        // Writes the current field's bounds to standard output on every digit.
        println(
            "======picker:min=${minValueArray[index]} ,max=${maxValueArray[index]} ,index=$index"
        )
        view.text = "%02d".format(number)
        // The single-digit value is clamped too. With a seconds minimum of 30 and zero hours and
        // minutes, typing 5 shows "30" while numberStr stays "5", so typing 8 next gives "58".
        checkBound()
        // After two digits the value is clamped, and focus moves to the next larger unit: seconds,
        // then minutes, then hours (hidden in STYLE_MS, which goes from minutes to 3), then 3. For
        // example, typing 7 then 5 in minutes shows "59" under the default max.
        if (numberStr.length >= 2) {
            // Unlike checkBound, this clamp applies the field's minimum even when a larger unit is
            // nonzero.
            view.text = "%02d".format(
                number.coerceAtLeast(minValueArray[index]).coerceAtMost(maxValueArray[index])
            )
            numberStr = ""
            // When the last field for the style is done, the next index is 3.
            select(if (style == STYLE_MS && index == 1) 3 else index + 1)
        }
    }

    private fun checkBound() {
        // Unparseable text counts as 0. h and m are the raw parsed values, taken before any
        // clamping.
        val h = findViewById<TextView>(R.id.hourTextView).text.toString().toIntOrNull() ?: 0
        val m = findViewById<TextView>(R.id.minuteTextView).text.toString().toIntOrNull() ?: 0
        val s = findViewById<TextView>(R.id.secTextView).text.toString().toIntOrNull() ?: 0
        // Hours are always kept within both bounds.
        findViewById<TextView>(R.id.hourTextView).text =
            "%02d".format(h.coerceAtLeast(minValueArray[2]).coerceAtMost(maxValueArray[2]))
        // The minutes and seconds minimums act together as one overall minimum time. With a
        // seconds minimum of 30, 00:00:10 becomes 00:00:30, but 00:02:10 keeps 10. Upper bounds
        // always apply.
        findViewById<TextView>(R.id.minuteTextView).text = "%02d".format(
            m.coerceAtLeast(if (h == 0) minValueArray[1] else 0).coerceAtMost(maxValueArray[1])
        )
        findViewById<TextView>(R.id.secTextView).text = "%02d".format(
            s.coerceAtLeast(if (h == 0 && m == 0) minValueArray[0] else 0)
                .coerceAtMost(maxValueArray[0])
        )
    }
}
