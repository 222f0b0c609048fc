/*
 * Row of equal-width ItemView tabs with a single selected one. setItems fills the row and selects
 * the first icon. A click asks the listener, and only a true answer moves the selection, which
 * repaints every tab in the normal or selected color.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

class ModeNavigationView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attr, defStyleAttr) {

    fun interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(id: Int): Boolean
    }

    private var navItemListener: OnNavigationItemSelectedListener? = null
    fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener) {
        navItemListener = listener
    }


    /**
     * Holds the icon resource id of the selected tab, since setItems uses each icon as its tab's
     * view id.
     */
    var selectedIconId: Int = 0
        private set
    private val colors: IntArray = intArrayOf(Color.WHITE, Color.WHITE)

    /**
     * Every child must be an ItemView or the cast throws; tabs whose id equals id get colors[1],
     * the rest colors[0].
     */
    fun selectItem(id: Int) {
        selectedIconId = id
        var i = 0
        val len = this.childCount
        if (i < len) {
            do {
                val item = this.getChildAt(i) as ItemView
                val color = if (id == item.id) colors[1] else colors[0]
                item.setColor(color)
            } while (++i < len)
        }
    }

    private val itemClickListener = OnClickListener {
        if (navItemListener?.onNavigationItemSelected(it.id) == true) {
            selectItem(it.id)
        }
    }

    /**
     * icons must be non-empty and labelList at least as long, matched by index; color and
     * selectedColor are color resource ids.
     */
    fun setItems(
        icons: Array<Int>, labelList: Array<Int>
        , color: Int, selectedColor: Int, padding: Int
    ) {
        colors[0] = resources.getColor(color)
        colors[1] = resources.getColor(selectedColor)
        println("====${icons.joinToString()}")

        var idx = 0
        icons.forEach { icon ->
            ItemView(context).also {
                it.setIcon(icon)
                it.setLabel(labelList[idx])
                it.id = icon
                it.setPadding(padding, padding, padding, padding)
                LayoutParams(0, LayoutParams.MATCH_PARENT)
                    .apply { weight = 1f }.also { lp ->
                        addView(it, lp)
                    }
                it.setOnClickListener(itemClickListener)
            }
            idx++
        }

        selectItem(icons[0])
    }
}
