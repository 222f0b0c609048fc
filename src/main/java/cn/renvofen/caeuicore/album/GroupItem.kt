package cn.renvofen.caeuicore.album

import android.content.Context
import android.net.Uri

/**
 * Header entry: only the title matters, and every media field holds an empty or zero value.
 */
class GroupItem(val title: String) : MediaItem {
    override val mediaItemFileName = ""
    override val mediaItemTime = 0L
    override val mediaItemUri: Uri? = null
    override val mediaItemPath = ""
    override fun getSize(context: Context)=""
    override val isMediaItemVideo=false
    override val mediaItemCoverPath=""
}
