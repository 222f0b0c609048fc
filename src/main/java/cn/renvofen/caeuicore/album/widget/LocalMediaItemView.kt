/*
 * Shows one local media item as a square tile with a cover image and a checkbox. The constructor
 * inflates the layout into this view once; bindData then loads the cover, onSelectView shows or
 * hides the checkbox and onSelect sets its checked state, each looking the child up again by id.
 */
package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.SelectionItemView
import cn.renvofen.caeuicore.loadImage
import cn.renvofen.caeuicore.loadImageUri
import cn.renvofen.caeuicore.widget.SwitchImageView

class LocalMediaItemView(context: Context) : DimensionRatioFrameLayout(context), SelectionItemView<MediaItem> {
    override val dimensionRatio: Float
        get() = 1F

    init {
        LayoutInflater.from(context).inflate(R.layout.view_local_album_item, this, true)
        setBackgroundColor(Color.parseColor("#10000000"))
    }

    override fun bindData(d: MediaItem) {
        // Video covers go through loadImageUri, others through loadImage; both read
        // mediaItemCoverPath.
        if (d.isMediaItemVideo()) {
            findViewById<ImageView>(R.id.viewCover)!!.loadImageUri(d.getMediaItemCoverPath())
        } else {
            findViewById<ImageView>(R.id.viewCover)!!.loadImage(d.getMediaItemCoverPath())
        }

    }

    override fun onSelectView(on: Boolean) {
        // GONE rather than INVISIBLE, so the checkbox takes no space outside selection mode.
        findViewById<SwitchImageView>(R.id.viewCheckbox)!!.visibility = if (on) View.VISIBLE else View.GONE
    }

    override fun onSelect(isSelected: Boolean) {
        findViewById<SwitchImageView>(R.id.viewCheckbox)!!.isChecked = isSelected
    }
}
