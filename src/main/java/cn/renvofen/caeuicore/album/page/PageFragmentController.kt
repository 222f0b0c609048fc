/*
 * Commands and queries an album fragment uses to drive a page's selection and actions.
 */
package cn.renvofen.caeuicore.album.page

interface PageFragmentController {
    fun getItemCount(): Int
    fun getSelectedCount(): Int
    fun onActionChange(action: Int)
    fun onSelectViewChange(on: Boolean)
    fun onSelectedAll(yes: Boolean)
    fun isSelectAll(): Boolean
}
