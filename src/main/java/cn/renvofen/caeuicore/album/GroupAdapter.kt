/*
 * A RecyclerView adapter base that keeps one flat list of data items and header items, and inserts
 * a header wherever the subclass reports that a new group starts. setItems and addItems pass new
 * data through addItemsByGroup, which builds headers with toGroupItem and returns how many it
 * added so the insert notification covers them. isGroupItem decides the view type: headers get
 * GROUP (1) and all other rows get 0, each with its own view holder factory. getItem hides headers
 * by returning null.
 */
package cn.renvofen.caeuicore.album

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class GroupAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * View type for header rows; every other row uses 0.
     */
    protected val GROUP = 1

    protected val items = mutableListOf<D>()

    /**
     * if is group item
     */
    abstract fun isGroupItem(item: D): Boolean

    /**
     * if need add group item
     */
    abstract fun isNeedAddGroupItem(item: D, preItem: D): Boolean

    /**
     * get group title
     */
    abstract fun getGroupTitle(item:D):String

    /**
     * change item to group
     */
    abstract fun toGroupItem(item: D): D

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onCreateSelectionViewHolder(parent: ViewGroup, viewType: Int): VH

    protected fun isGroup(item: D) = isGroupItem(item)

    fun isGroup(position: Int) = getItemViewType(position) == GROUP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == GROUP) {
            onCreateGroupViewHolder(parent, viewType)
        } else {
            onCreateSelectionViewHolder(parent, viewType)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isGroup(items[position])) {
            GROUP
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns null for header rows and throws for a position outside the list.
     */
    fun getItem(position: Int): D? {
        val item = items[position]
        return if (isGroup(item)) {
            null
        } else {
            item
        }
    }

    fun setItems(items: List<D>) {
        // An empty list is ignored, leaving the old rows and notifications unchanged.
        if (items.isEmpty()) {
            return
        }
        val count = this.items.size
        this.items.clear()
        // Reports the old rows as removed, then the whole new list, headers included, as inserted
        // at position 0.
        notifyItemRangeRemoved(0, count)
        addItemsByGroup(items)
        notifyItemRangeInserted(0, this.items.size)
    }

    fun addItems(items: List<D>) {
        val count = this.items.size
        val groupCount = addItemsByGroup(items)
        // The range covers the new data plus its headers; for example, 3 items that start 2 new
        // groups give an insert of 5 rows at the old size.
        notifyItemRangeInserted(count, items.size + groupCount)
    }

    /**
     * Header rows and out-of-range positions are ignored. After a removal, a header left with no
     * items under it is also dropped. The method makes no notify call of its own.
     */
    fun removeItem(position: Int) {
        println("=========removeItem:" + position + " , " + items.size)
        if (position >= items.size) {
            return
        }
        if (isGroup(items[position])) {
            return
        }
        items.removeAt(position)
        // If the last row was removed and the row now last is a header, that header has no items
        // left and is removed.
        if (items.isNotEmpty() && position == items.size) {
            if (isGroup(items.getOrNull(position - 1) as D)) {
                items.removeAt(position - 1)
            }
        }
        if (position < items.size) {
            // A header directly followed by another header is empty, so the first one is removed.
            if (position < items.size && isGroup(items[position]) && isGroup(items[position - 1])) {
                items.removeAt(position - 1)
            }else if(position == items.size){
                items.clear()
            }
        }
    }


    /**
     * The first new item gets a header when the list is empty or isNeedAddGroupItem finds it
     * differs from the current last row. Each later item is compared with the one before it. For
     * example, if the last row is in group A, new items [A, B, B] add A, a header for B, then B
     * and B, and the method returns 1.
     */
    private fun addItemsByGroup(newItems: List<D>): Int {
        if (newItems.isEmpty()) {
            return 0
        }
        val firstItem: D = newItems.first()
        var preItem: D = firstItem
        var addCount = 0
        if (items.isEmpty()) {
            getGroupTitle(firstItem)
            items.add(toGroupItem(firstItem))
            addCount++
        } else {
            preItem = items.last()
            if (isNeedAddGroupItem(firstItem, preItem)) {
                getGroupTitle(firstItem)
                items.add(toGroupItem(firstItem))
                preItem = firstItem
                addCount++
            }
        }
        items.add(firstItem)
        if (newItems.size >= 2) {
            for (i in 1 until newItems.size) {
                val item = newItems[i]
                if (isNeedAddGroupItem(item, preItem)) {
                    items.add(toGroupItem(item))
                    addCount++
                }
                items.add(item)
                preItem = item
            }
        }
        return addCount
    }
}
