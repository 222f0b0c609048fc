/*
 * Sizes a FrameLayout to a fixed width-to-height ratio and gives each child that whole box as an
 * exact size. Subclasses pick the ratio by overriding dimensionRatio.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    //宽高比例
    protected open val dimensionRatio = 1F

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        // An exact width wins when both sides are exact; for example, width 300 with ratio 1.5
        // gives height 200.
        if (wMode == MeasureSpec.EXACTLY) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            val h = (w / dimensionRatio).roundToInt()
            // measureChildren takes the padding off, so a child filling the parent gets the box
            // minus padding.
            setMeasuredDimension(w, h)
            measureChildren(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
        } else if (hMode == MeasureSpec.EXACTLY) {
            // Only the height is exact here: height 200 with ratio 1.5 gives width 300.
            val h = MeasureSpec.getSize(heightMeasureSpec)
            val w = (h * dimensionRatio).roundToInt()
            setMeasuredDimension(w, h)
            measureChildren(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            )
        } else {
            // With neither side exact the ratio is not applied and FrameLayout measures from its
            // children.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
