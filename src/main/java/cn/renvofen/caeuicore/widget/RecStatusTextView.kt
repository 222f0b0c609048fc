/*
 * Text view with a red dot before its text. The dot is a circle of radius size, centred half the
 * view's height in from the left and top, and the left padding grows by four radii so the text
 * starts past it.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import cn.renvofen.caeuicore.dp

class RecStatusTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val paint = Paint().also {
        it.color = Color.RED
        it.isAntiAlias = true
    }
    private val size = dp(15f)
    init {
        setPadding(
            paddingLeft + (size * 4).toInt(),
            paddingTop, paddingRight, paddingBottom
        )
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        (height / 2f).also {
            canvas.drawCircle(it, it, size, paint)
        }
    }
}
