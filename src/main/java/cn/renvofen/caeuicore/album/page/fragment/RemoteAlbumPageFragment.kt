/*
 * Shows a remote album page by page and adds download handling on top of AlbumPageFragment. The
 * RemoteAlbumPageAdapter asks for more pages through onLoadNextPage, which calls
 * delegate.loadAlbum with this fragment as the callback. onLoadAlbumResponse then sets the
 * adapter's page loader to noMore on an empty page or to idle otherwise. Downloads can start from
 * the bulk action, the per-video dialog or the preview, and each path reports back through
 * onDownloadCallback so the adapter can mark the finished files.
 */
package cn.renvofen.caeuicore.album.page.fragment

import cn.renvofen.caeuicore.album.DownloadOptDialog
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.caeuicore.album.page.adapter.RemoteAlbumPageAdapter
import cn.renvofen.caeuicore.album.page.preview.VideoPlayerActivity

class RemoteAlbumPageFragment(
    private val delegate: RemoteAlbumPageDelegate,
    pageId: Int,
    event: PageFragmentEvent
) : AlbumPageFragment(delegate, pageId, event), RemoteAlbumPageDelegate.Callback {

    /**
     * Built with the fragment itself, so it exists before any view does; getAlbumPageAdapter gives
     * the base class this same instance.
     */
    private val remoteAdapter = RemoteAlbumPageAdapter(delegate, this, this::onLoadNextPage)

    override fun getAlbumPageAdapter(): GroupAlbumAdapter<*> {
        return remoteAdapter
    }

    /**
     * Action value 2 starts a download of the current selection; every other value keeps the base
     * behaviour.
     */
    override fun onActionChange(action: Int) {
        if (action == 2) {
            // 下载
            download()
        } else {
            super.onActionChange(action)
        }
    }

    private fun onLoadNextPage(page: Int) {
        // The result does not come back from this call; it arrives later through the Callback
        // passed as this.
        delegate.loadAlbum(pageId, page, this)
        // Logs the string resource named by pageId together with the requested page number.
        println("====onLoadNextPage ${resources.getString(pageId)} $page")
    }

    override fun onDownloadCallback(path: List<String>, success: List<String>) {
        onDownloadResponse(path, success)
    }

    /**
     * Each selected item becomes a DownloadInfo built from its path and file name; the outcome
     * returns through onDownloadCallback.
     */
    private fun download() {
        delegate.download(
            adapter.selectedItems.map { DownloadInfo(it.getMediaItemPath(), it.getMediaItemFileName()) },
            this
        )
    }

    private fun onDownloadResponse(path: List<String>, success: List<String>) {
        // Only the names in success reach setDownloaded, so when every download fails nothing
        // changes.
        if (success.isNotEmpty()) {
            // 更新 item 的下载状态
            remoteAdapter.setDownloaded(success)
        }
    }

    override fun onLoadAlbumResponse(list: List<MediaItem>, page: Int) {
        super.onLoadAlbumResponse(list, page)
        // 加载完成后更新底部布局状态
        if (list.isEmpty()) {
            // 没有更多了
            remoteAdapter.pageLoader.noMore()
        } else {
            remoteAdapter.pageLoader.idle()
        }
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        // The page event is told of every click before the item type decides what opens.
        event.onItemClick(position, item)
        if (item.isMediaItemVideo()) {
            // 视频:已下载则播放，未下载则弹出下载选项
            if (delegate.isDownloaded(item.getMediaItemFileName())) {
                val path = delegate.getLocalPath(item.getMediaItemFileName())
                VideoPlayerActivity.open(requireContext(), path)
            } else {
                DownloadOptDialog()
                    .apply {
                        setActionClickListener {
                            // Inside apply, this is the dialog, so the fragment is named
                            // explicitly to receive the download result.
                            delegate.download(
                                listOf(DownloadInfo(item.getMediaItemPath(), item.getMediaItemFileName())),
                                this@RemoteAlbumPageFragment
                            )
                        }
                    }
                    .show(childFragmentManager, "remote_download")
            }
        } else {
            // Non-video items open a preview over the adapter's item list at the clicked position;
            // passing this routes the preview's download and delete results back to this fragment.
            RemoteAlbumPreviewFragment(
                delegate,
                adapter.itemList,
                position,
                this
            ).show(childFragmentManager, "preview")
        }
    }
}
