/*
 * Shows an array of drawable resource ids as full-size images, one ImageView per position.
 */
package cn.renvofen.acase.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class GuideImageListAdapter(
    private val images: Array<Int>
) : RecyclerView.Adapter<GuideImageListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The cast relies on onCreateViewHolder creating a bare ImageView as the item view.
         */
        private val image = itemView as ImageView
        fun bindData(imageId: Int) {
            image.setImageResource(imageId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ImageView(parent.context).apply {
                // Each item fills the RecyclerView in both directions, and FIT_XY stretches the
                // image to that size without keeping its aspect ratio.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.MATCH_PARENT)
                scaleType=ImageView.ScaleType.FIT_XY
            }
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(images[position])
    }

    override fun getItemCount() = images.size
}
