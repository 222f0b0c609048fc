package m.mifan.acase.core.downloader

/**
 * What a DownloaderDelegate reports, on the thread that built it. index is the work's position in
 * the batch; workCount is the number of works not finished yet.
 */
interface Event {
    fun onDownloadBegin(path: String, index: Int)

    fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        isCancel: Boolean,
        error: Exception?,
        workCount: Int
    )

    fun onDownloading(path: String, index: Int, receiveSize: Long, size: Long, progress: Int)
}
