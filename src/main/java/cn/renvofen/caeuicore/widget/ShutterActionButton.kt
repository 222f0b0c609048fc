/*
 * Round shutter button that draws one of two modes, capture or record, each with its own fill,
 * working and stroke colors set through config. When working and not in progress style, the fill
 * becomes a rounded square in the working color. Otherwise it is a circle with an outline ring,
 * and in progress style the ring turns into a faint track with a clockwise arc sized by
 * progress/max. A press that starts within 500 ms of the last release is dropped. Nonzero
 * landscape colors replace the normal ones, and the progress colors are refreshed on configuration
 * changes.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent

class ShutterActionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : PressView(context, attrs, defStyleAttr) {

    private fun toDP(d: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, d.toFloat(),
            resources.displayMetrics
        )
    }

    /**
     * Inset of the filled circle from the view's half width; roundPadding and roundRadius shape
     * the working square.
     */
    private var padding = toDP(10)
    private var roundPadding = toDP(15)
    private var roundRadius = toDP(5)

    private var recordStrokeWidth = toDP(2)
    private var recordStrokeColor = Color.WHITE
    private var recordColor = Color.RED
    private var recordWorkingColor = Color.RED
    private var captureStrokeWidth = toDP(2)
    private var captureStrokeColor = Color.WHITE
    private var captureColor = Color.WHITE
    private var captureWorkingColor = Color.RED

    /**
     * Landscape overrides; 0 means unset, so the normal color is used.
     */
    private var captureColorLand = 0
    private var captureStrokeColorLand = 0
    private var captureWorkingColorLand = 0

    private var recordColorLand = 0
    private var recordStrokeColorLand = 0
    private var recordWorkingColorLand = 0

    private val roundRect = RectF()

    private val paint = Paint().also {
        it.isAntiAlias = true
    }

    /**
     * Time of the last ACTION_UP, compared against fastClickMinTime on each new press.
     */
    private var lastUpTime = 0L
    private val fastClickMinTime = 500 //单位毫秒

    var isCapture: Boolean = false
        set(value) {
            field = value
            isWorking = false
            invalidate()
        }

    var isWorking = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Arc angle in degrees, computed only here, so max must be set before progress; for example
     * max 100 and progress 25 give 90. postInvalidate allows updates from a non-UI thread.
     */
    var progress = 0
        set(value) {
            field = value
            progressAngle = value * 1f / max * 360f
            postInvalidate()
        }

    var max: Int = 0

    private var progressAngle = 0f
    var progressStyle = false
    private var captureProgressColor = Color.WHITE
    private var captureProgressBgColor = Color.parseColor("#50ffffff")

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A down within 500 ms of the previous up is reported unhandled, so the rest of
                // that gesture is not delivered to this view and its up does not reset the timer.
                if (System.currentTimeMillis() - lastUpTime <= fastClickMinTime) {
                    return false
                }
            }
            MotionEvent.ACTION_UP -> lastUpTime = System.currentTimeMillis()
        }
        return super.dispatchTouchEvent(event)
    }


    private var land = false
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // land selects the landscape overrides in onDraw.
        land = newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    override fun dispatchConfigurationChanged(newConfig: Configuration) {
        super.dispatchConfigurationChanged(newConfig)
        // The progress ring uses the landscape stroke color in landscape when one is set, else the
        // capture stroke color, with a half-alpha copy as its background.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            captureProgressColor =
                if (captureStrokeColorLand != 0) captureStrokeColorLand else captureStrokeColor
            captureProgressBgColor = captureProgressColor.setColorAlpha(0.5f)

        } else {
            captureProgressColor = captureStrokeColor
            captureProgressBgColor = captureProgressColor.setColorAlpha(0.5f)
        }
    }

    /**
     * -1 for a size and 0 for a color mean keep the current value; sizes are given in dp and
     * converted here. isCapture chooses which mode's values change, not the mode that is
     * displayed.
     */
    fun config(
        isCapture: Boolean = false, strokeWidth: Int = -1, strokeColor: Int = 0, color: Int = 0,
        workingColor: Int = 0, padding: Int = -1, roundPadding: Int = -1, roundRadius: Int = -1
    ) {
        println("===config:isCapture=$isCapture , strokeWidth=$strokeWidth , strokeColor=$strokeColor , color=$color , workingColor=$workingColor")
        if (padding != -1) {
            this.padding = toDP(padding)
        }
        if (roundPadding != -1) {
            this.roundPadding = toDP(roundPadding)
        }
        if (roundRadius != -1) {
            this.roundRadius = toDP(roundRadius)
        }
        if (isCapture) {
            if (strokeWidth != -1) this.captureStrokeWidth = toDP(strokeWidth)
            if (strokeColor != 0) this.captureStrokeColor = strokeColor
            if (color != 0) this.captureColor = color
            if (workingColor != 0) this.captureWorkingColor = workingColor
        } else {
            if (strokeWidth != -1) this.recordStrokeWidth = toDP(strokeWidth)
            if (strokeColor != 0) this.recordStrokeColor = strokeColor
            if (color != 0) this.recordColor = color
            if (workingColor != 0) this.recordWorkingColor = workingColor
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // width/2 serves as both the x and the y of the centre.
        val c = width / 2f
        // wc is the working color for the current mode, while paint.color meanwhile holds the
        // plain fill.
        val wc = if (isCapture) {
            paint.color = when {
                land && captureColorLand != 0 -> captureColorLand
                else -> captureColor
            }
            when {
                land && captureWorkingColorLand != 0 -> captureWorkingColorLand
                else -> captureWorkingColor
            }
        } else {
            paint.color = when {
                land && recordColorLand != 0 -> recordColorLand
                else -> recordColor
            }
            when {
                land && recordWorkingColorLand != 0 -> recordWorkingColorLand
                else -> recordWorkingColor
            }
        }
        paint.style = Paint.Style.FILL

        if (isWorking && !progressStyle) {
            paint.color = wc
            // The square is computed on the first working draw and kept from then on.
            if (roundRect.isEmpty) {
                roundRect.set(
                    roundPadding, roundPadding,
                    width - roundPadding, height - roundPadding
                )
            }
            canvas.drawRoundRect(roundRect, roundRadius, roundRadius, paint)
        } else {
            val rc = c - padding
            canvas.drawCircle(c, c, rc, paint)
        }


        paint.style = Paint.Style.STROKE
        val p = if (isCapture) {
            paint.color = when {
                land && captureStrokeColorLand != 0 -> captureStrokeColorLand
                else -> captureStrokeColor
            }
            paint.strokeWidth = captureStrokeWidth
            captureStrokeWidth
        } else {
            paint.color = when {
                land && recordStrokeColorLand != 0 -> recordStrokeColorLand
                else -> recordStrokeColor
            }
            paint.strokeWidth = recordStrokeWidth
            recordStrokeWidth
        }
        // The stroke is centred on the path, so with radius c minus the stroke width, the ring's
        // outer edge sits half a stroke width inside the view.
        val rc = c - p
        //bg
        if (progressStyle) {
            paint.color = captureProgressBgColor
        }
        canvas.drawCircle(
            c, c, rc, paint
        )

        if (progressStyle) {
            //progress
            paint.color = captureProgressColor
            // r equals the stroke width, so the arc's bounds match the ring's circle; it starts at
            // the top (-90) and sweeps clockwise by progressAngle.
            val r = width / 2f - rc
            val rp = width - r
            canvas.drawArc(
                r, r, rp, rp, -90f, progressAngle, false, paint
            )
        }

    }

    /**
     * Replaces the alpha byte: alpha 0.5 gives (127.5+0.5).toInt() = 128, so white 0xFFFFFFFF
     * becomes 0x80FFFFFF.
     */
    private fun Int.setColorAlpha(alpha: Float): Int {
        val v = (alpha * 255f + 0.5f).toInt()
        return (v shl 24) + (this and 0x00ffffff)
    }
}
