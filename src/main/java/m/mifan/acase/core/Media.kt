/*
 * Holds one media file's details: name, path, thumbnail URL, size, timestamp and type. It exposes
 * them to the album UI through MediaItem. Entries sort by date, oldest first, and the readable
 * size text is produced once and cached.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import cn.renvofen.caeuicore.album.MediaItem

class Media : Comparable<Media>, MediaItem {

    var size: Long = 0
    var date: Long = 0
    var fileName: String = ""
    var path: String = ""
    var source: String = ""
    var thumbUrl: String = ""
    var type = -1
    var duration = 0
    private var sizeText: String = ""

    /**
     * Compares by date only, so 5 against 9 gives -1, and two entries with the same date compare
     * equal even if their paths differ.
     */
    override fun compareTo(other: Media): Int {
        val t1 = date
        val t2 = other. date
        return if (t1 > t2) 1 else if (t1 < t2) -1 else 0
    }

    override fun getMediaItemUri(): Uri? = null

    override fun getMediaItemFileName(): String {
        return fileName
    }

    override fun getMediaItemPath(): String {
        return path
    }

    override fun getMediaItemCoverPath(): String {
        return thumbUrl
    }

    override fun isMediaItemVideo(): Boolean {
        return type == MEDIA_TYPE_VIDEO
    }

    override fun getMediaItemTime(): Long {
        return date
    }

    override fun getSize(context: Context): String {
        // The text is formatted on the first call, using that call's context, and reused on later
        // calls even if size has been changed since.
        if (sizeText.isEmpty()) {
            sizeText = Formatter.formatFileSize(context, size)
        }
        return sizeText
    }

    override fun toString(): String {
        return "[path=$path]"
    }
}
