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
    val mediaItemTime: Long

    /**
     * media file name
     */
    val mediaItemFileName: String

    /**
     * return filepath
     */
    val mediaItemPath:String

    /**
     * media cover path
     */
    val mediaItemCoverPath:String?

    /**
     * media uri
     */
    val mediaItemUri:Uri?

    /**
     * is video media
     */
    val isMediaItemVideo: Boolean

    fun getSize(context: Context):String
}
