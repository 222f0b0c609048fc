/*
 * Adds downloading to the album data source: download-state and local path lookups by file name,
 * plus batch download reported via onDownloadCallback.
 */
package cn.renvofen.caeuicore.album.page

interface RemoteAlbumPageDelegate : AlbumPageDelegate {
    interface Callback : AlbumPageDelegate.Callback {
        fun onDownloadCallback(path: List<String>, success: List<String>)
    }

    fun getPageItemCount(): Int
    fun isDownloaded(fileName: String): Boolean
    fun getLocalPath(fileName: String): String
    fun download(path: List<DownloadInfo>, callback: Callback)
}
