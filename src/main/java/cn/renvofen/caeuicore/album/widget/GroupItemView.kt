/*
 * Renders a group header as a bold black text row showing the group's title.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatTextView

import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.SelectionItemView
import cn.renvofen.caeuicore.dp

class GroupItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context,attrs,defStyleAttr), SelectionItemView<GroupItem> {
    init {
        val verticalPadding = dp(10)
        val horizontalPadding = dp(5)
        // Padding is dp(10) at top and bottom and dp(5) at the sides.
        setPadding(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding)
        setTextColor(Color.BLACK)
        // Fake bold thickens the stroke when drawing, so no bold typeface is needed.
        paint.isFakeBoldText = true
    }

    /**
     * Selection mode and the selected state leave the header unchanged.
     */
    override fun onSelectView(on: Boolean) {

    }

    override fun bindData(d: GroupItem) {
        Log.d("123->","GroupItem:${d.title}")
        text = d.title
    }

    override fun onSelect(isSelected: Boolean) {

    }
}
