/*
 * Shows one album page, picked by pageId, as a grouped grid, and relays selection, click and
 * action events between its adapter and the host PageFragmentEvent. Loading and deleting go
 * through AlbumPageDelegate, whose answers come back through the Callback methods and update the
 * adapter and the loading and empty views. The host drives the page through
 * PageFragmentController, registered again on each resume: toggling selection mode, selecting all,
 * or running delete and share actions on the selected items. Subclasses can supply another adapter
 * and change how load responses are applied.
 */
package cn.renvofen.caeuicore.album.page.fragment

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.AlbumGridlayoutManager
import cn.renvofen.caeuicore.album.AlbumItemDecoration
import cn.renvofen.caeuicore.album.MediaIntentHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.PageFragmentController
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.adapter.AlbumPageAdapter
import cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter
import cn.renvofen.caeuicore.album.page.adapter.SelectionAdapter
import cn.renvofen.caeuicore.album.page.preview.AlbumPreviewFragment
import cn.renvofen.caeuicore.album.page.preview.VideoPlayerActivity
import cn.renvofen.caeuicore.base.ViewPagerFragment
import cn.renvofen.caeuicore.dp

/**
 * Action codes handled by onActionChange; any other value is ignored.
 */
const val ACTION_DELETE = 1
const val ACTION_SHARE = 3
const val ACTION_DELETE_LOCAL = 4

open class AlbumPageFragment (

    private val delegate:AlbumPageDelegate,
    protected val pageId:Int,
    protected val event: PageFragmentEvent

): ViewPagerFragment(), PageFragmentController ,AlbumPageDelegate.Callback, SelectionAdapter.Event<MediaItem> {




    /**
     * Created in onViewInit. Every controller method uses it, so none may run before the view is
     * initialised.
     */
    protected lateinit var adapter: GroupAlbumAdapter<*>

    private var itemCountCache = 0



    override fun layout() = R.layout.frg_album_page

    override fun onResume() {
        super.onResume()
        // Registered again on each resume, so the host talks to whichever page was resumed last.
        event.onSetPageFragmentController(this)
    }

    override fun onSelectViewChange(on: Boolean) {
        adapter.setSelectView(on)
    }

    override fun onSelectedAll(yes: Boolean) {
        if(yes) {
            adapter.selectAll()
        }else{
            adapter.unSelectAll()
        }
    }

    override fun getSelectedCount(): Int {

        return adapter.selectedItemCount()
    }

    /**
     * Counts media items only, not group headers.
     */
    override fun getItemCount() = adapter.itemListSize

    /**
     * Also true when the page is empty, since 0 equals 0.
     */
    override fun isSelectAll(): Boolean {
        return adapter.selectedItemCount() == adapter.itemListSize
    }



    override fun onActionChange(action: Int) {

        when (action) {
            ACTION_DELETE -> {
                delete()
                itemCountCache = 0
            }
            ACTION_SHARE -> {
                onMediaShare()

            }
            ACTION_DELETE_LOCAL ->{
                deleteMediaItems()
                itemCountCache = 0
            }
        }

    }

    /**
     * Called once in onViewInit, before the RecyclerView is set up.
     */
    protected open fun getAlbumPageAdapter():GroupAlbumAdapter<*>{

        return AlbumPageAdapter(this)
    }

    override fun onViewInit() {
        super.onViewInit()


        adapter = getAlbumPageAdapter()
        // The grid layout manager is given the adapter as well as the context.
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)!!.layoutManager = AlbumGridlayoutManager(requireContext(),adapter)
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)!!.adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)!!
            .addItemDecoration(AlbumItemDecoration(requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)!!.dp(1)))

        // The loading view stays visible until a page-0 response arrives.
        requireView().findViewById<View>(R.id.viewLoading)!!.visibility = View.VISIBLE

        // Page 0 is the initial load. The response replaces the list and hides the loading view.
        delegate.loadAlbum(pageId,0,this)




    }

    override fun onLoadAlbumCallback(list: List<MediaItem>,page: Int) {
        onLoadAlbumResponse(list,page)
    }

    override fun onDeleteCallback(deleteItems: List<String>, deleteItemSuccess: List<String>) {
        // Items are removed first, so the empty view reflects what remains. The toast appears only
        // if at least one deletion succeeded.
        onDeleteResponse(deleteItems, deleteItemSuccess)
        if(deleteItemSuccess.isNotEmpty()) {
            Toast.makeText(requireContext(), R.string.case_ui_core_delete_file_success_tips, Toast.LENGTH_SHORT).apply {

                setGravity(Gravity.CENTER,0,0)

                // Enlarges the message text when the toast has a view containing the standard
                // message TextView.
                view?.run {
                    findViewById<TextView>(android.R.id.message)?.textSize = 20f
                }

            }.show()
        }
    }

    private fun onMediaShare() {

        val selectedItems =  adapter.selectedItems

        // The share type follows the last selected item
        var videoMediaType = false

        val items = selectedItems.map {
            videoMediaType = it.isMediaItemVideo()
            return@map it.getMediaItemPath()
        }

        // With nothing selected, no share intent is started.
        if(items.isEmpty()) return



        val type = if(videoMediaType){
            "video/*"
        }else{
            "image/*"
        }

        val builder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(type)
        val context = requireContext()
        items.forEach {

            // Paths with no uri are skipped. The intent still starts even if every path is
            // skipped.
            val uri = MediaIntentHelper.getUri(context,it)?:return@forEach
            builder.addStream(uri)

        }
        startActivity(builder.intent)
    }

    private fun delete(){

        val selectedItems =  adapter.selectedItems

        val items = selectedItems.map {
            return@map it.getMediaItemPath()
        }

        // delete sends paths, while deleteMediaItems sends the MediaItem objects themselves.
        delegate.delete(items, this)
    }

    private fun deleteMediaItems(){

        delegate.deleteMediaItems(adapter.selectedItems, this)
    }


    protected fun onDeleteResponse(deleteItems: List<String>, deleteItemSuccess: List<String>) {

        if(deleteItemSuccess.isNotEmpty())adapter.removeItem (deleteItemSuccess)

        // itemCount includes group headers, so the empty tips show only when no rows at all
        // remain.
        showNoFileUI(adapter.itemCount == 0)
    }

    private fun showNoFileUI(isShow:Boolean){

        requireView().findViewById<View>(R.id.viewTextEmptyTips)!!.visibility = if(isShow) View.VISIBLE else View.GONE
    }


    protected open fun onLoadAlbumResponse(list: List<MediaItem>,page: Int) {


        // Page 0 replaces the list. Any other value appends a further load.
        if(page == 0) {

            adapter.setItems(list)
            requireView().findViewById<View>(R.id.viewLoading)!!.visibility = View.GONE

            showNoFileUI(list.isEmpty())
        }else{
            // Later pages are appended and leave the loading and empty views as they are.
            adapter.addItems(list)
        }
    }

    override fun onItemSelectedChange(selectedCount: Int) {
        event.onItemSelectedChange(selectedCount)
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        // position counts non-group items only, so it indexes adapter.itemList and the preview
        // opens at the clicked media.
        event.onItemClick(position,item)
        // Videos open in the player activity. Everything else opens in the preview fragment with
        // the page's full media list.
        if(item.isMediaItemVideo()) {

            VideoPlayerActivity.open(requireContext(), item.getMediaItemPath())
        }else{

            AlbumPreviewFragment(delegate,adapter.itemList,position,this).show(
                childFragmentManager,
                "preview"
            )
        }
    }

    override fun onItemSelectionEnable(enable: Boolean) {
        event.onItemSelectionEnable(enable)
    }


}
