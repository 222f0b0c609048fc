/*
 * Data source contract for album pages: it loads a page of media for an id and deletes by path or
 * by item, with results reported through Callback.
 */
package cn.renvofen.caeuicore.album.page

import cn.renvofen.caeuicore.album.MediaItem

interface AlbumPageDelegate {
    interface Callback {
        fun onLoadAlbumCallback(list: List<MediaItem>, page: Int)
        fun onDeleteCallback(path: List<String>, success: List<String>)
    }

    fun loadAlbum(id: Int, page: Int, callback: Callback)
    fun delete(path: List<String>, callback: Callback)

    /**
     * 按媒体项删除
     */
    fun deleteMediaItems(items: List<MediaItem>, callback: Callback)
}
