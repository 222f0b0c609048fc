/*
 * Image view that switches between two checkbox drawables as isChecked changes.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import cn.renvofen.caeuicore.R

/**
 * Checkbox image: shows ic_album_checkbox_checked when checked, ic_album_checkbox otherwise.
 */
class SwitchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var isChecked: Boolean = false
        set(value) {
            field = value
            setImageResource(if (value) R.drawable.ic_album_checkbox_checked else R.drawable.ic_album_checkbox)
        }

    /**
     * The property initializer stores false without calling the setter, so this assignment loads
     * the unchecked image at creation.
     */
    init {
        isChecked = false
    }
}
