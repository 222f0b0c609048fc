/*
 * An image view that shows one of four battery icons chosen by charge level, and starts at level 3
 * when it is built.
 */
package cn.renvofen.acase.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import cn.renvofen.acase.R

/**
 * 按电量等级(0到3)显示对应的电池图标
 */
class BatteryLevelView : AppCompatImageView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        setLevel(3)
    }

    /**
     * Any value other than 0, 1 or 2, such as -1 or 7, falls to the else branch and shows the
     * level-3 icon.
     */
    fun setLevel(level: Int) {
        setImageResource(
            when(level) {
                0 -> R.drawable.icon_battery_state_0
                1 -> R.drawable.icon_battery_state_1
                2 -> R.drawable.icon_battery_state_2
                else -> R.drawable.icon_battery_state_3
            }
        )
    }
}
