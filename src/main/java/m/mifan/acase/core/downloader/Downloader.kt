package m.mifan.acase.core.downloader

/**
 * Front of a DownloaderDelegate that also counts the works added since the last remove().
 */
class Downloader {
    private var delegate: DownloaderDelegate? = null
    private var count = 0

    fun setDelegate(delegate: DownloaderDelegate) {
        this.delegate = delegate
    }

    fun addEvent(event: Event) {
        delegate?.addEvent(event)
    }

    fun removeEvent(event: Event) {
        delegate?.removeEvent(event)
    }

    fun add(url: String, fileName: String) {
        count++
        delegate?.addWork(url, fileName)
    }

    /**
     * Cancels every work still queued.
     */
    fun remove() {
        count = 0
        delegate?.cancelAll()
    }

    fun release() {
        delegate?.release()
    }

    fun getCount() = count
}
