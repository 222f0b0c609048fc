/*
 * Lays rows out vertically and gives child views that have no layout params of their own the full
 * width.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager whose rows fill the list's width.
 */
class NiceLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    /**
     * Used for children that have no params: width MATCH_PARENT, height WRAP_CONTENT.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }
}
