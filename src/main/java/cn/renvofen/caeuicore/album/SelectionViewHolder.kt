package cn.renvofen.caeuicore.album

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Passes each call on to its item view, which must be a SelectionItemView.
 */
open class SelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @Suppress("UNCHECKED_CAST")
    private val selectionItemView = itemView as SelectionItemView<Any?>

    fun bindData(item: Any?) = selectionItemView.bindData(item)

    fun onSelect(selected: Boolean) = selectionItemView.onSelect(selected)

    fun onSelectView(on: Boolean) = selectionItemView.onSelectView(on)
}
