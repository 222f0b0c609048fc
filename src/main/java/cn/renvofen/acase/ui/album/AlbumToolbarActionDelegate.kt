/*
 * Supplies the selection toolbar's menu resource and handles its item clicks.
 */
package cn.renvofen.acase.ui.album

import android.view.MenuItem

interface AlbumToolbarActionDelegate {

    fun inflateMenu():Int

    fun onMenuItemClick(menuItem: MenuItem)

}
