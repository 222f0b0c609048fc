/*
 * Stacked icon-over-label tile. The icon gets weight 1 at zero height, so it fills whatever height
 * the label leaves, and setColor tints both together.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.graphics.drawable.DrawableCompat

class ItemView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null
) : LinearLayout(context, attr) {

    private val iconView: ImageView = ImageView(context)
    private val labelView: TextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        LayoutParams(LayoutParams.WRAP_CONTENT, 0).apply {
            weight = 1f
        }.also {
            labelView.gravity = Gravity.CENTER
            addView(iconView, it)
            addView(labelView)
        }
    }

    fun setIcon(@DrawableRes icon: Int) {
        iconView.setImageResource(icon)
    }

    fun setLabel(@StringRes label: Int) {
        labelView.setText(label)
    }

    fun setColor(color: Int) {
        labelView.setTextColor(color)
        // mutate() keeps the tint on this drawable only, not on others loaded from the same
        // resource. With no icon set yet only the label is recolored, so call setIcon first.
        val d = iconView.drawable?.mutate()
        if (d != null) {
            DrawableCompat.setTint(d, color)
        }
    }
}
