/*
 * Shows album items one per page in a dialog, with buttons to close, share, download and delete
 * the item on the current page. onViewCreated wires the buttons and fills a ViewPager2 with a
 * PageItemPreviewAdapter over the same items list, starting at selectedIndex. Deletes go to the
 * delegate with this dialog as the callback. onDeleteCallback first removes the page here and then
 * forwards the result to the owner's callback. Subclasses change which buttons show through
 * getActionToolbarMenu and handle download clicks in onActionToolbarMenuItemClick.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate

open class AlbumPreviewFragment(
    private val delegate: AlbumPageDelegate,
    private val items: List<MediaItem>,
    private val selectedIndex: Int,
    private val callback: AlbumPageDelegate.Callback
) : DialogFragment(), AlbumPageDelegate.Callback {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog takes its look from the AppTheme2 style rather than a default dialog theme.
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frg_album_page_item_preview, container, false)
    }

    /**
     * This value is only compared in onViewCreated to choose which button to hide; it is not
     * inflated here.
     */
    protected open fun getActionToolbarMenu() = R.menu.menu_album_page_item_local

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the toolbar area closes the preview.
        requireView().findViewById<LinearLayout>(R.id.viewToolbarView)!!.setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.menuDownload)!!
            .setOnClickListener { onActionToolbarMenuItemClick(it) }
        requireView().findViewById<ImageView>(R.id.viewToolbarShare)!!.apply {
            setOnClickListener { onMediaShare() }
        }
        requireView().findViewById<ImageView>(R.id.viewToolbarDelete)!!
            .apply {
                setOnClickListener {
                    deleteAction()
                }
            }
        // The local menu hides the download button; any other value hides the share button
        // instead.
        if (getActionToolbarMenu() == R.menu.menu_album_page_item_local) {
            requireView().findViewById<View>(R.id.menuDownload)!!.visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.viewToolbarShare)!!.visibility = View.GONE
        }
        // The adapter holds the same items list, so removing an entry here and then calling
        // notifyItemRemoved keeps the pager's count in step.
        requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.adapter =
            PageItemPreviewAdapter(items)
        // Passing false jumps straight to the page without a scroll animation.
        requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.setCurrentItem(selectedIndex, false)
    }

    private fun deleteAction() {
        val currentItem =
            items[requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.currentItem]
        // Remote paths, and devices below Android 11, ask for confirmation and then delete by
        // path. Local items on Android 11+ go through deleteMediaItems with the whole item.
        if (currentItem.getMediaItemPath().startsWith("http") || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // The confirm button deletes by path, and the result comes back through
            // onDeleteCallback.
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.case_ui_core_delete_file_tips)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    delegate.delete(listOf(currentItem.getMediaItemPath()), this)
                }
                .show()
        } else {
            delegate.deleteMediaItems(listOf(currentItem), this)
        }
    }

    /**
     * For example, path [a] with success [a] removes the page for a and notifies the pager, while
     * success [] leaves every page in place.
     */
    private fun onDeleteResponse(path: List<String>, success: List<String>) {
        // Only the first path is handled, and only once it was deleted, so each response removes
        // at most one page.
        if (path.isNotEmpty() && path.first() in success) {
            val file = path.first()
            println("============onDeleteResponse 1:${items.size}")
            val removeIndex = removeItem(file)
            if (removeIndex != -1) {
                println("============onDeleteResponse 2:${items.size} ,${removeIndex} , $file")
                requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.adapter?.notifyItemRemoved(
                    removeIndex
                )
            }
        }
        // This check runs even when nothing was removed, so the dialog closes as soon as no page
        // is left.
        if (items.isEmpty()) {
            dismiss()
        }
    }

    /**
     * Returns the index of the first item whose path matches, after removing it. Returns -1 when
     * items is not a MutableList at runtime or no path matches. The removal changes the list the
     * constructor received.
     */
    private fun removeItem(path: String): Int {
        if (items is MutableList<MediaItem>) {
            items.forEachIndexed { index, item ->
                if (item.getMediaItemPath() == path) {
                    items.removeAt(index)
                    // Returning right after removeAt ends the loop, so iteration never continues
                    // over the changed list.
                    return index
                }
            }
        }
        return -1
    }

    private fun onMediaShare() {
        // Does nothing when the list is empty or the pager view is missing.
        if (items.isNotEmpty()) {
            if (requireView().findViewById<View>(R.id.viewPager2) != null) {
                val currentItem =
                    items[requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.currentItem]
                val uri = MediaIntentHelper.getUri(requireContext(), currentItem.getMediaItemPath())
                val intent = ShareCompat.IntentBuilder.from(requireActivity())
                    .setType(if (currentItem.isMediaItemVideo()) "video/*" else "image/*")
                    .setStream(uri).intent
                startActivity(intent)
            }
        }
    }

    /**
     * Load results are ignored; the preview only shows the list it was given.
     */
    override fun onLoadAlbumCallback(list: List<MediaItem>, page: Int) {
    }

    override fun onDeleteCallback(path: List<String>, success: List<String>) {
        onDeleteResponse(path, success)
        // The preview's own pages are already updated when the owner receives the same path and
        // success lists.
        callback.onDeleteCallback(path, success)
    }

    /**
     * An empty hook; only the download button calls it, passing that button as view.
     */
    protected open fun onActionToolbarMenuItemClick(view: View) {
    }
}
