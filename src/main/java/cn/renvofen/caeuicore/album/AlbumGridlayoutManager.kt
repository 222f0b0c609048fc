package cn.renvofen.caeuicore.album

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Four columns; a group header takes a whole row.
 */
class AlbumGridlayoutManager(context: Context, adapter: GroupAdapter<*, *>) : GridLayoutManager(context, 4) {
    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (adapter.isGroup(position)) spanCount else 1
        }
    }
}
