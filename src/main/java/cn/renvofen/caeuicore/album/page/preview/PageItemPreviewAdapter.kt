/*
 * Supplies the ViewPager2 pages for the preview, one per item, and each page shows an image in a
 * PhotoView. It reads the list it was given on every count and bind, so changes to that list
 * appear once the pager is notified.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.loadImagePreview
import uk.co.senab.photoview.PhotoView

class PageItemPreviewAdapter(private val items: List<MediaItem>) :
    RecyclerView.Adapter<PageItemPreviewAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewCover: PhotoView =
            itemView.findViewById<PhotoView>(
                R.id.viewCoverView
            )!!

        fun bind(item: MediaItem) {
            // Videos show their cover image; other items load the media path itself.
            if (item.isMediaItemVideo()) {
                viewCover.loadImagePreview(item.getMediaItemCoverPath())
            } else {
                viewCover.loadImagePreview(item.getMediaItemPath())
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_album_page_item_preview, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Because this reads the live list size, a removal followed by notifyItemRemoved lowers
        // the page count.
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
