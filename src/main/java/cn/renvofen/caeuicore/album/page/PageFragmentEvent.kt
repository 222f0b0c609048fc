package cn.renvofen.caeuicore.album.page

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.adapter.SelectionAdapter

/**
 * What an album page tells its host: the page to control, item clicks and selection changes.
 */
interface PageFragmentEvent : SelectionAdapter.Event<MediaItem> {
    fun onSetPageFragmentController(pageFragmentController: PageFragmentController)
}
