/*
 * Holder for a camera album cell that adds the downloaded mark to selection.
 */
package cn.renvofen.caeuicore.album

import android.view.View

class RemoteAlbumViewHolder(itemView: View) : SelectionViewHolder(itemView) {
    fun setDownloaded(downloaded: Boolean) = (itemView as RemoteAlbumItemView<*>).setDownloaded(downloaded)
}
