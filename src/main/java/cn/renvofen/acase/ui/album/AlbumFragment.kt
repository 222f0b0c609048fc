/*
 * Contract for album fragments to supply an action menu resource and their main and action
 * toolbars.
 */
package cn.renvofen.acase.ui.album

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

abstract class AlbumFragment : Fragment() {

    abstract fun getActionMenu():Int

    abstract fun getMainToolbar():Toolbar

    abstract fun getActionToolbar():Toolbar
}
