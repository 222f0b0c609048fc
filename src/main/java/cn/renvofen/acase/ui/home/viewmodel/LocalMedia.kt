/*
 * Wraps a media query result as a MediaItem by holding its path, timestamp and URI. The path is
 * used as both the item path and the cover path.
 */
package cn.renvofen.acase.ui.home.viewmodel

import android.content.Context
import android.net.Uri
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage

class LocalMedia(private val path: String, private val time: Long, private val uri: Uri) : MediaItem {
    override fun getMediaItemPath(): String {
        return path
    }

    override fun getMediaItemCoverPath(): String {
        return path
    }

    override fun isMediaItemVideo(): Boolean {
        // The video check looks only at an "avi" suffix, ignoring case. For example, "clip.AVI"
        // gives true and "clip.mp4" gives false.
        return path.endsWith("avi", ignoreCase = true)
    }

    override fun getMediaItemTime(): Long {
        return time
    }

    override fun getMediaItemFileName(): String {
        return MediaStorage.getFileName(path)
    }

    override fun getMediaItemUri(): Uri? {
        return uri
    }

    override fun getSize(context: Context): String {
        // Always returns an empty string, whatever the context.
        return ""
    }
}
