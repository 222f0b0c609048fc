/*
 * Tracks selection by list position in a map, where a missing entry counts as unselected, and
 * reads items back in list order.
 */
package cn.renvofen.caeuicore

class ItemSelector<T>(private val items: List<T>) {
    private val mapSelected = mutableMapOf<Int, Boolean>()

    fun setSelectValue(position: Int, selected: Boolean) {
        mapSelected[position] = selected
    }

    fun select(position: Int) {
        setSelectValue(position, true)
    }

    fun unSelect(position: Int) {
        setSelectValue(position, false)
    }

    /**
     * Only sets matches to true and leaves earlier selections in place, so call reset or
     * unSelectAll first to get exactly the matching set.
     */
    fun selectAll(block: (T) -> Boolean) {
        items.forEachIndexed { index, t ->
            if (block(t)) {
                setSelectValue(index, true)
            }
        }
    }

    fun reset() {
        mapSelected.clear()
    }

    fun unSelectAll() {
        items.indices.forEach {
            setSelectValue(it, false)
        }
    }

    fun getSelectedItems(): List<T> {
        val mutableList = mutableListOf<T>()
        items.forEachIndexed { index, t ->
            if (isSelected(index)) {
                mutableList.add(t)
            }
        }
        return mutableList
    }

    /**
     * Counts true map entries rather than walking items, so a position beyond the list counts here
     * even though getSelectedItems skips it.
     */
    fun selectedItemCount(): Int {
        var count = 0
        mapSelected.forEach { (_, b) ->
            if (b) count++
        }
        return count
    }

    fun isSelected(position: Int): Boolean {
        return mapSelected[position] ?: false
    }
}
