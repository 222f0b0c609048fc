/*
 * A header placeholder that implements MediaItem with only a title. Every media accessor returns
 * an empty string, 0, false or null.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri

class GroupItem(val title: String) : MediaItem {
    override fun getMediaItemFileName() = ""
    override fun getMediaItemTime() = 0L
    override fun getMediaItemUri(): Uri? = null
    override fun getMediaItemPath() = ""
    override fun getSize(context: Context)=""
    override fun isMediaItemVideo() = false
    override fun getMediaItemCoverPath() = ""
}
