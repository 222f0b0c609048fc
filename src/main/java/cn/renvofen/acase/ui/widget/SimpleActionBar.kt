/*
 * Keeps one image button in an array marked as selected and tints every button from one
 * colour-state list. It can also follow a ViewPager whose page indices match the array order. A
 * click selects the tapped button, moves the pager to that index, then calls clickHandler. A page
 * change selects the button at the new index. selectedListener gets view ids from both
 * selectedView overloads.
 */
package cn.renvofen.acase.ui.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.viewpager.widget.ViewPager

/**
 * 简单的操作栏
 */
class SimpleActionBar(
    context: Context,
    @ColorRes colorList: Int,
    private val childViews: Array<ImageView>,
    defaultSelected: Int = -1, private val selectedListener: ((Int) -> Unit)? = null) {
    var clickHandler: ((View) -> Unit)? = null
    private var viewPager: ViewPager? = null

    private val viewClick = View.OnClickListener { view ->
        val index = selectedView(view) // 更新按钮的选中状态
        childViews.getOrNull(index)?.let {
            // 更新ViewPager当前页面, 这样可以自动更新选中的按钮
            viewPager?.currentItem = index

            // 通知点击操作已处理
            clickHandler?.invoke(it)
        }
    }

    init {
        val colorState = context.resources.getColorStateList(colorList)
        for (view in childViews) {
            view.imageTintList = colorState
            view.setOnClickListener(viewClick)
        }
        // defaultSelected is matched against view ids, not array positions, so -1 means nothing
        // starts selected.
        if (defaultSelected != -1) {
            selectedView(defaultSelected)
        }
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager.apply {
            // The button for the pager's current page is selected at once, because onPageSelected
            // only reports later changes.
            childViews.getOrNull(currentItem)?.let { selectedView(it) }
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    childViews.getOrNull(position)?.let { view -> selectedView(view) }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })
        }
    }

    fun selectedView(id: Int): Int {
        var index = -1
        childViews.forEachIndexed { i, view ->
            view.isSelected = view.id == id
            if (view.isSelected) {
                selectedListener?.invoke(view.id)
                index = i
            }
        }
        return index
    }

    /**
     * Unlike the id overload, this one notifies selectedListener before checking whether the view
     * is in childViews. For a view that is not there, every button is cleared and -1 is returned.
     */
    fun selectedView(view: View): Int {
        selectedListener?.invoke(view.id)
        var index = -1
        childViews.forEachIndexed { i, v ->
            v.isSelected = v == view
            if (v.isSelected) {
                index = i
            }
        }
        return index
    }
}
