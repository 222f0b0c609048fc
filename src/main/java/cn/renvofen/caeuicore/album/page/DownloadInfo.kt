package cn.renvofen.caeuicore.album.page

/**
 * url: the file's download address on the camera; fileName: the name it is saved under.
 */
class DownloadInfo(private val url: String, private val fileName: String) {
    fun getUrl() = url

    fun getFileName() = fileName
}
