/*
 * Adds a download button to the shared preview dialog for remote albums. Returning the preview
 * menu makes the base class hide the share button and keep the download one. Clicks on that button
 * arrive in onActionToolbarMenuItemClick. Download results are not handled here but passed on to
 * the callback the page fragment supplied.
 */
package cn.renvofen.caeuicore.album.page.fragment

import android.view.View
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment

class RemoteAlbumPreviewFragment(
    private val delegate: RemoteAlbumPageDelegate,
    private val items: List<MediaItem>,
    selectedIndex: Int,
    private val callback: RemoteAlbumPageDelegate.Callback,
) : AlbumPreviewFragment(delegate, items, selectedIndex, callback), RemoteAlbumPageDelegate.Callback {

    override fun getActionToolbarMenu(): Int {
        return R.menu.menu_album_page_item_preview
    }

    override fun onActionToolbarMenuItemClick(view: View) {
        // The base hook is empty, so only the id check below decides what happens.
        super.onActionToolbarMenuItemClick(view)
        if (view.id == R.id.menuDownload) {
            // download
            val currentItem =
                items[requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.currentItem]
            val mediaPath = currentItem.getMediaItemPath()
            if (delegate.isDownloaded(currentItem.getMediaItemFileName())) {
                // 已经下载过
                Toast.makeText(
                    requireContext(),
                    R.string.case_ui_core_downloader_complete_title,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // 未下载过
                delegate.download(
                    listOf(DownloadInfo(mediaPath, currentItem.getMediaItemFileName())),
                    this
                )

            }
        }
    }

    override fun onDownloadCallback(path: List<String>, success: List<String>) {
        // Forwarding lets the page fragment mark the file as downloaded in its own list.
        callback.onDownloadCallback(path, success)
    }

}
