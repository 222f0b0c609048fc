/*
 * ViewPager whose swipes can be switched off. With isUserInputEnabled false it neither intercepts
 * nor handles touches, so they pass to children or go unhandled.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ViewPagerX(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    var isUserInputEnabled: Boolean = true

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isUserInputEnabled) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isUserInputEnabled) super.onInterceptTouchEvent(ev) else false
    }
}
