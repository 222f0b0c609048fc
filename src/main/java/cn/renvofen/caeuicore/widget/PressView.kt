package cn.renvofen.caeuicore.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * View that is drawn at half opacity while pressed.
 */
open class PressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        alpha = if (pressed) 0.5f else 1f
    }
}
