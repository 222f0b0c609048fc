/*
 * Draws a row of stepCount filled circles, one per step. The circle at currentStepIndex uses
 * currentStepPointColor and the rest use stepPointColor, and setting the index redraws the view.
 */
package cn.renvofen.acase.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class StepPointView : View {

    // 总步数
    var stepCount: Int = 3

    // 当前步数
    var currentStepIndex: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var stepPointColor: Int = 0x50000000
    var currentStepPointColor: Int = 0xFF000000.toInt()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The radius is half the view height, so a height of 40 gives circles of radius 20 centred
        // at y 20.
        val radius = height / 2.0f
        val y = radius

        // Each step gets an equal share of the width; with width 300 and three steps, centres
        // fall at 50, 150 and 250.
        val pointStepWidth = width / stepCount.toFloat()

        var x = pointStepWidth / 2.0f

        // An index outside 0 until stepCount highlights no circle, and a stepCount of 0 draws
        // nothing.
        for(step in 0 until stepCount) {
            paint.color = if (step == currentStepIndex) currentStepPointColor else stepPointColor
            // 每个圆绘制在其所占区域的中心
            canvas.drawCircle(x, y, radius, paint)

            // 更新x值
            x += pointStepWidth
        }
    }
}
