package cn.renvofen.caeuicore.album

/**
 * An album cell: shows one item, a checkbox (onSelectView) and its checked state (onSelect).
 */
interface SelectionItemView<D> {
    fun bindData(d: D)
    fun onSelectView(on: Boolean)
    fun onSelect(isSelected: Boolean)
}
