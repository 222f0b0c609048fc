/*
 * Supplies the day-grouping rules for SelectionAdapter. Neighbouring items whose times format to
 * different yyyy/MM/dd strings need a GroupItem header holding that date. The header is recognised
 * by its type and shown in a GroupItemView.
 */
package cn.renvofen.caeuicore.album.page.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.ViewGroup
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionViewHolder
import cn.renvofen.caeuicore.album.widget.GroupItemView
import java.text.SimpleDateFormat

abstract class GroupAlbumAdapter<VH : SelectionViewHolder>(event: SelectionAdapter.Event<MediaItem>) :
    SelectionAdapter<MediaItem, VH>(event) {
    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        return SelectionViewHolder(GroupItemView(parent.context))
    }

    /**
     * Shared by every grouping call; with no time zone given it uses the device default, so day
     * boundaries follow local time.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd")

    override fun isNeedAddGroupItem(item: MediaItem, preItem: MediaItem): Boolean {
        // Compares by formatted day, so 23:59 and 00:01 on the next date fall into separate
        // groups.
        return dateFormat.format(item.getMediaItemTime()) != dateFormat.format(preItem
            .getMediaItemTime())
    }

    override fun getGroupTitle(item: MediaItem): String {
        return dateFormat.format(item.getMediaItemTime())
    }

    override fun isGroupItem(item: MediaItem): Boolean {
        return item is GroupItem
    }

    override fun toGroupItem(item: MediaItem): MediaItem {
        Log.d("123->",item.getMediaItemFileName() + " " + item.getMediaItemTime())
        return GroupItem(dateFormat.format(item.getMediaItemTime()))
    }

    private fun toDateTime(dosDateTime: Int): String {
        var dosDateTime = dosDateTime
        dosDateTime = dosDateTime and (0xFFFF.inv()) shr 16
        val day = dosDateTime and 0x1f
        val month = dosDateTime and 0x1e0 shr 5
        val year = dosDateTime shr 9
        return "${year + 1980}/${month}/${day}"
    }

    /**
     * For each path, removes the first item with that path via the base removeItem(index).
     * return@forEach exits the outer lambda, ending the scan for that path right after the list
     * changes. One notifyDataSetChanged covers all removals.
     */
    fun removeItem(path: List<String>) {
        path.forEach { p ->
            items.forEachIndexed { index, mediaItem ->
                if (mediaItem.getMediaItemPath() == p) { // 匹配到了
                    removeItem(index)
                    return@forEach
                }
            }
        }
        // 更新界面
        notifyDataSetChanged()
    }


}
