/*
 * A frame view that inflates a radio button and a title text, and exposes setters for the check
 * state and the text.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import cn.renvofen.caeuicore.R

class ItemView(context: Context) :FrameLayout(context) {

    private val viewSelected : RadioButton
    private val viewTextTitle: TextView


    init {

        LayoutInflater
            .from(context)
            .inflate(R.layout.view_timelapse_item, this, true)

        // The views come from the layout inflated just above; !! makes a missing id fail here.
        viewSelected = findViewById<RadioButton>(R.id.viewRadioButton)!!
        viewTextTitle = findViewById<TextView>(R.id.viewTextTitleView)!!
    }

    fun setChecked(checked: Boolean) {
        viewSelected.isChecked = checked
    }
    fun setText(text: String) {
        viewTextTitle.text = text
    }

}
