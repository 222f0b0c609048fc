/*
 * Backs the local album page: loadAlbum reads photos or videos from the media directory on the IO
 * dispatcher and hands the whole list to the callback. Deletion can go by file path or by content
 * URI. When the page is closed, destroy puts the work mode back to the one captured when this view
 * model was built.
 */
package cn.renvofen.acase.ui.home.viewmodel

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.acase.ui.album.MediaRepository
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.CaseViewModel

class LocalAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context), AlbumPageDelegate {

    /**
     * Captured once at construction. destroy restores it, so it must hold the mode that was active
     * before the album was opened.
     */
    private val lastMode = case.getCurrentWorkMode()

    override fun loadAlbum(id: Int, page: Int, callback: Callback) {
        scope.launch {
            // Waits 300 ms before querying. The page number is passed back unchanged, and every
            // page gets the full list from getMedias.
            delay(300)
            val list = withContext(Dispatchers.IO) { getMedias(id) }
            callback.onLoadAlbumCallback(list, page)
        }
    }

    override fun delete(path: List<String>, callback: Callback) {
        MediaStorage.deleteMediaFile(path)
        // Reports the requested paths as both callback arguments, synchronously on the caller's
        // thread.
        callback.onDeleteCallback(path, path)
    }

    override fun deleteMediaItems(items: List<MediaItem>, callback: Callback) {
        scope.launch {
            // Every item needs a non-null URI, because !! throws otherwise. context must also be a
            // FragmentActivity, or the cast fails.
            val success = MediaStorage.deleteMediaUris(context as FragmentActivity, items.map { it.getMediaItemUri()!! })
            // If the URI deletion fails, the callback is never invoked.
            if (success) {
                val paths = items.map { it.getMediaItemPath() }
                callback.onDeleteCallback(paths, paths)
            }
        }
    }

    /**
     * Calls block(true) immediately. block(false) runs only after the mode is restored and a
     * further 1500 ms have passed.
     */
    fun destroy(block: (start: Boolean) -> Unit) {
        block(true)
        scope.launch {
            case.setWorkMode(lastMode)
            delay(1500)
            block(false)
        }
    }

    private fun getMedias(id: Int): List<LocalMedia> {
        val absolutePath = MediaStorage.getMediaDirectory().absolutePath
        val mediaRepository = MediaRepository(context)
        // Only the photo string id selects images. Any other id, including an unknown one, loads
        // videos.
        return if (id == R.string.cam_setting_photo) {
            mediaRepository.getImages(absolutePath)
        } else {
            mediaRepository.getVideos(absolutePath)
        }.map { LocalMedia(it.path, it.date, it.uri) }
    }
}
