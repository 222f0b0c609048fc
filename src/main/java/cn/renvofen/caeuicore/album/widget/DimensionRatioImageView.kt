/*
 * Sizes an image view to a fixed width-to-height ratio, taken from the overridable dimensionRatio,
 * whenever one side is given exactly; the drawable's own size then plays no part.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

open class DimensionRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    //宽高比例
    protected open val dimensionRatio = 1F

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        if (wMode == MeasureSpec.EXACTLY) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // Width 240 with ratio 0.75 gives height 320; an exact height is only used when the
            // width is not exact.
            val h = (w / dimensionRatio).roundToInt()
            setMeasuredDimension(w, h)
        } else if (hMode == MeasureSpec.EXACTLY) {
            val h = MeasureSpec.getSize(heightMeasureSpec)
            val w = (h * dimensionRatio).roundToInt()
            setMeasuredDimension(w, h)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
