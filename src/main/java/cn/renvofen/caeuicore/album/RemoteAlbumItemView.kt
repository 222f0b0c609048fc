package cn.renvofen.caeuicore.album

/**
 * A camera album cell, which also shows whether its file is on the phone.
 */
interface RemoteAlbumItemView<D> : SelectionItemView<D> {
    fun setDownloaded(downloaded: Boolean)
}
