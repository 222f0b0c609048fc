/*
 * Shows one remote media item as a square tile: the constructor inflates the tile layout into this
 * view, bindData fills in the size label and cover, and the other callbacks only toggle the
 * checkbox and the downloaded icon. Each call looks its child up again by id, so the layout must
 * hold every id used here or the non-null assertion throws.
 */
package cn.renvofen.caeuicore.album.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.RemoteAlbumItemView
import cn.renvofen.caeuicore.loadImage
import cn.renvofen.caeuicore.widget.SwitchImageView

@SuppressLint("ViewConstructor")
class CameraMediaItemView(context: Context) : DimensionRatioFrameLayout(context), RemoteAlbumItemView<MediaItem> {
    /**
     * A ratio of 1 makes the height equal to an exact width from the parent.
     */
    override val dimensionRatio: Float
        get() = 1F

    init {
        LayoutInflater.from(context).inflate(R.layout.view_camera_media_item, this, true)
        setBackgroundColor(Color.parseColor("#10000000"))
    }

    override fun bindData(d: MediaItem) {
        findViewById<TextView>(R.id.viewSize)!!.text = d.getSize(context)
        findViewById<ImageView>(R.id.viewCover)!!.loadImage(d.getMediaItemCoverPath())
    }

    override fun onSelectView(on: Boolean) {
        findViewById<SwitchImageView>(R.id.viewCheckbox)!!.visibility = if (on) View.VISIBLE else View.GONE
        println("====view onSelectView=$on")
    }

    override fun setDownloaded(downloaded: Boolean) {
        findViewById<ImageView>(R.id.viewDownloadedIcon)!!.visibility = if (downloaded) View.VISIBLE else View.GONE
    }

    override fun onSelect(isSelected: Boolean) {
        findViewById<SwitchImageView>(R.id.viewCheckbox)!!.isChecked = isSelected
    }
}
