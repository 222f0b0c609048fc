package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri

/**
 * A photo or video entry in the album; GroupItem also implements it as a header.
 */
interface MediaItem {
    /**
     * media time, return milliseconds
     */
    fun getMediaItemTime(): Long

    /**
     * media file name
     */
    fun getMediaItemFileName(): String

    /**
     * return filepath
     */
    fun getMediaItemPath(): String

    /**
     * media cover path
     */
    fun getMediaItemCoverPath(): String

    /**
     * media uri
     */
    fun getMediaItemUri(): Uri?

    /**
     * is video media
     */
    fun isMediaItemVideo(): Boolean

    fun getSize(context: Context):String
}
