/*
 * Grouped album adapter for remote media that triggers paged loading while binding and shows each
 * item's downloaded state, caching that state by path.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.view.ViewGroup
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.RemoteAlbumViewHolder
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.widget.CameraMediaItemView
import java.util.LinkedHashMap

class RemoteAlbumPageAdapter(
    private val delegate: RemoteAlbumPageDelegate,
    event: SelectionAdapter.Event<MediaItem>,
    private val loadNextCallback: (Int) -> Unit
) : GroupAlbumAdapter<RemoteAlbumViewHolder>(event) {
    val pageLoader = PageLoader()

    override fun onCreateSelectionViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RemoteAlbumViewHolder {
        return RemoteAlbumViewHolder(CameraMediaItemView(parent.context))
    }

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Passes the new page number to loadNextCallback; the owner must later call
        // pageLoader.idle() or noMore(), or no further pages are requested.
        if (pageLoader.loadNextPage(itemCount, position)) {
            loadNextCallback(pageLoader.page)
        }
    }

    private val mapDownloaded = LinkedHashMap<String, Boolean>()

    override fun onBindViewHolder(
        holder: RemoteAlbumViewHolder,
        position: Int,
        item: MediaItem,
        payload: String
    ) {
        val path = item.getMediaItemPath()
        val fileName = item.getMediaItemFileName()
        // On a cache miss asks the delegate by file name and stores the answer under the path;
        // apply returns that same Boolean.
        holder.setDownloaded(mapDownloaded[path]
            ?: delegate.isDownloaded(fileName)
               .apply { mapDownloaded[path] = this })
    }

    fun setDownloaded(path: List<String>) {
        path.forEach {
            mapDownloaded[it] = true
        }
        // Rebinds every item with the "downloaded" payload so the updated map is read again.
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }
}
