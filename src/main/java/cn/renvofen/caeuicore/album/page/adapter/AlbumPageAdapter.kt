/*
 * Supplies the phone album grid's cells and passes the event listener straight on to
 * GroupAlbumAdapter.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.ViewGroup
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.widget.LocalMediaItemView

/**
 * Grid adapter of the phone album: LocalMediaItemView cells.
 */
class AlbumPageAdapter(event: SelectionAdapter.Event<MediaItem>) : GroupAlbumAdapter<SelectionViewHolder>(event) {

    /**
     * Every cell is a new LocalMediaItemView. SelectionViewHolder casts its view to
     * SelectionItemView on construction, so that view must implement the interface.
     */
    override fun onCreateSelectionViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        return SelectionViewHolder(LocalMediaItemView(parent.context))
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int, item: MediaItem, payload: String) {
    }
}
