/*
 * Backs a camera album screen with a video tab and a photo tab, loading pages of media and
 * deleting or downloading files through the inherited case object and coroutine scope. The screen
 * must call init with an Event before delete, download or destroy, because those methods use the
 * lateinit event. Loads and deletes run in scope and report back through the album page callback.
 * Downloads are passed to the Event, and DownloadEvent relays the downloader dialog's results back
 * to the remote album callback. The work mode read at construction is restored on destroy.
 */
package cn.renvofen.acase.ui.camera.album

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.GlideApp
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.core.viewmodel.CaseViewModel

class CameraAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context), RemoteAlbumPageDelegate {

    /**
     * Assigned only by init; delete, download and destroy read it, so calling any of them before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var event: Event
    /**
     * Tab ids; loadAlbum receives one of these as its id, and any other id makes loadAlbumRequest
     * throw.
     */
    val albumTitleList = intArrayOf(
        R.string.cam_setting_movie,
        R.string.cam_setting_photo,
    )
    /**
     * Read once when the view model is built, so destroy can return the camera to this mode.
     */
    private val lastMode = case.getCurrentWorkMode()
    private var first = true


    fun init(event: Event) {
        this.event = event
        println("======lastMode:${lastMode}")
    }

    /**
     * Shows loading, restores the saved mode, waits 1.5 seconds, then hides loading and calls
     * onRelease, so the screen is released only after the restore call returns.
     */
    fun destroy() {
        event.onShowLoading(true)
        scope.launch {
            case.setWorkMode(lastMode)
            delay(1500)
            event.onShowLoading(false)
            event.onRelease()
        }
    }

    /**
     * On the first load only, clears Glide's memory cache on the calling thread and its disk cache
     * on the IO dispatcher, so earlier cached thumbnails are not shown.
     */
    private suspend fun clearImageCache() {
        if (first) {
            GlideApp.get(context).clearMemory()
            withContext(Dispatchers.IO) {
                GlideApp.get(context).clearDiskCache()
            }
            first = false
        }
    }

    private fun loadAlbumRequest(id: Int, page: Int, callback: AlbumPageDelegate.Callback) {
        // Media type codes used by the case: 2 = videos, 1 = photos
        val type = when (id) {
            R.string.cam_setting_movie -> MEDIA_TYPE_VIDEO
            R.string.cam_setting_photo -> MEDIA_TYPE_PHOTO
            else -> throw IllegalArgumentException()
        }
        scope.launch {
            clearImageCache()
            val list = case.getMediaFiles(type, page)
            callback.onLoadAlbumCallback(list, page)
        }
    }

    /**
     * An empty list skips the request but still calls onDeleteComplete, so the screen can leave
     * its delete state.
     */
    private fun deleteRequest(path: List<String>, callback: AlbumPageDelegate.Callback) {
        if (path.isEmpty()) {
            event.onDeleteComplete()
            return
        }
        event.onShowLoading(true)
        scope.launch {
            val map = case.deleteMediaFiles(path)
            // Collects only the paths whose result is true; for example, {a: true, b: false} gives
            // [a], which is passed alongside the full request list.
            val list = mutableListOf<String>()
            map.forEach {
                if (it.value) {
                    list.add(it.key)
                }
            }
            callback.onDeleteCallback(path, list)
            event.onDeleteComplete()
            event.onShowLoading(false)
        }
    }

    /**
     * Builds the listener for the downloader dialog; complete runs when the dialog reports
     * onComplete.
     */
    fun getDownloadEvent(callback: RemoteAlbumPageDelegate.Callback, complete: () -> Unit) = DownloadEvent(callback, complete)

    /**
     * An empty selection does nothing and raises no event.
     */
    override fun download(path: List<DownloadInfo>, callback: RemoteAlbumPageDelegate.Callback) {
        if (path.isNotEmpty()) {
            event.onStartDownload(path, callback)
        }
    }

    override fun isDownloaded(fileName: String): Boolean {
        val exist = MediaStorage.exists(fileName)
        println("=========isDownloaded:${fileName}")
        return exist
    }

    override fun getLocalPath(fileName: String): String {
        return MediaStorage.getPath(fileName)
    }

    override fun loadAlbum(id: Int, page: Int, callback: AlbumPageDelegate.Callback) {
        loadAlbumRequest(id, page, callback)
    }

    override fun delete(path: List<String>, callback: AlbumPageDelegate.Callback) {
        deleteRequest(path, callback)
    }

    override fun deleteMediaItems(items: List<MediaItem>, callback: AlbumPageDelegate.Callback) {

    }

    /**
     * Page size given to the album page; the page number from loadAlbum goes unchanged to
     * getMediaFiles.
     */
    override fun getPageItemCount(): Int {
        return 16
    }

    interface Event {
        fun onItemSelectedChange(selectedCount: Int)
        fun onDeleteComplete()
        fun onStartDownload(path: List<DownloadInfo>, callback: RemoteAlbumPageDelegate.Callback)
        fun onRelease()
        fun onShowLoading(work: Boolean)
    }

    class DownloadEvent(private val callback: RemoteAlbumPageDelegate.Callback, private val complete: () -> Unit) : DownloaderDialog.Event {
        override fun onDownloadSuccess(path: List<String>) {
            // The same list is passed as both arguments.
            callback.onDownloadCallback(path, path)
        }

        override fun onComplete() {
            complete.invoke()
        }
    }

}
