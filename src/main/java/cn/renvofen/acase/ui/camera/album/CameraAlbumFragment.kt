/*
 * Shows a remote camera's photo and video albums in a two-page pager and switches between browsing
 * and a selection mode whose toolbar offers select-all, download and delete. The view model is
 * built in onViewInit, before the base init runs, because getDelegate hands it out, and the
 * fragment passes itself to init as the model's event receiver. selectView alone swaps the browse
 * and selection layouts and locks pager swiping. A download opens a reused dialog and calls the
 * host activity's aliveAck with false, then with true from the download callback; back either
 * leaves selection mode or destroys the view model.
 */
package cn.renvofen.acase.ui.camera.album

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager

import cn.renvofen.acase.R
import cn.renvofen.acase.createLoadingDialog
import cn.renvofen.acase.ui.widget.SimpleActionBar
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.fragment.RemoteAlbumFragment
import cn.renvofen.caeuicore.album.page.DownloadInfo
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.widget.LoadingDialog
import cn.renvofen.caeuicore.widget.ViewPagerX

import com.google.android.material.tabs.TabLayout

import kotlin.LazyThreadSafetyMode

import m.mifan.acase.core.downloader.DownloaderDialog

class CameraAlbumFragment : RemoteAlbumFragment() , CameraAlbumViewModel.Event{

    private var downloaderDialog: DownloaderDialog? = null

    private lateinit var viewModel: CameraAlbumViewModel

    /**
     * Returns the lateinit viewModel, so it throws if called before onViewInit assigns it.
     */
    override fun getDelegate(): RemoteAlbumPageDelegate = viewModel
    override fun getViewPagerView(): ViewPager = requireView().findViewById(R.id.viewPager)!!
    /**
     * No TabLayout is bound; the SimpleActionBar built in onViewInit links the photo and video
     * views to the pager instead.
     */
    override fun getTabLayoutView(): TabLayout? = null
    override fun layout(): Int = R.layout.frg_camera_album

    /**
     * Two titles, photo then movie, matching the two page indexes 0 and 1 that the switch button
     * toggles between.
     */
    private val albumTitleList =
        intArrayOf(
            R.string.cam_setting_photo,
            R.string.cam_setting_movie
        )
    override fun getTitles(): IntArray = albumTitleList

    /**
     * Built on first use with no locking; requireContext makes that first use throw if the
     * fragment is detached.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        createLoadingDialog(requireContext())
    }

    override fun onViewInit() {
        // Created by reflection through its (LifecycleOwner, Context) constructor and assigned
        // before super.onViewInit, so getDelegate has a value if the base init asks for it.
        viewModel = CameraAlbumViewModel::class.java.getConstructor(LifecycleOwner::class.java,Context::class.java)
            .newInstance(this,requireContext())
        viewModel.init(this)
        super.onViewInit()
        hookBackPressed(true)
        requireView().findViewById<ImageView>(R.id.viewToolbarClose)!!
            .setOnClickListener { selectView(false) }
        selectAllMenuItem = requireView().findViewById(R.id.viewToolbarSelection)
        requireView().findViewById<ImageView>(R.id.viewToolbarDownload)!!
            .setOnClickListener { callDownloadAction() }
        requireView().findViewById<ImageView>(R.id.viewToolbarDelete)!!
            .setOnClickListener { callDeleteAction() }
        // toggles "select all" and mirrors the state on the menu item
        requireView().findViewById<ImageView>(R.id.viewToolbarSelection)!!
            .setOnClickListener { v: View? ->
                System.out.println("===========viewToolbarSelection click")
                // The selected flag is flipped first, so the menu item and the select-all action
                // both receive the same new state.
                v!!.isSelected = !v.isSelected
                updateSelectAllMenuItem(v.isSelected)
                callAllSelectedAction(v.isSelected)
            }
        requireView().findViewById<Toolbar>(R.id.viewToolbar)!!
            .setOnMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.menuSelectViewOn) {
                    selectView(true)
                }
                // Other menu items do nothing, but returning true still marks every click as
                // handled.
                true
            }
        // switches between the photo page and the video page
        requireView().findViewById<ImageView>(R.id.viewSwitchDir)!!
            .setOnClickListener {
                // Only indexes 0 and 1 are toggled; any other current page leaves the pager
                // unchanged.
                if (requireView().findViewById<ViewPagerX>(R.id.viewPager)!!.currentItem == 0) {
                    requireView().findViewById<ViewPagerX>(R.id.viewPager)!!.setCurrentItem(1)
                } else if (requireView().findViewById<ViewPagerX>(R.id.viewPager)!!.currentItem == 1) {
                    requireView().findViewById<ViewPagerX>(R.id.viewPager)!!.setCurrentItem(0)
                }
            }
        // The listener shows ic_switch_off when the photo view is selected and ic_switch_on for
        // any other view.
        SimpleActionBar(
            requireContext(),
            R.color.colorlist_album_icon,
            childViews = arrayOf(
                requireView().findViewById(R.id.viewActionAlbumPhoto)!!,
                requireView().findViewById(R.id.viewActionAlbumVideo)!!
            ),
            selectedListener = {  i ->
                requireView().findViewById<ImageView>(R.id.viewSwitchDir)!!.setImageResource(
                    if(i == R.id.viewActionAlbumPhoto) R.drawable.ic_switch_off else R.drawable.ic_switch_on)
            },
        ).setupWithViewPager(
            requireView().findViewById(R.id.viewPager)!!
        )
    }
    override fun onDeleteComplete() {
        selectView(false)
    }


    override fun onShowLoading(work: Boolean) {
        loadingDialog.invoke(work)
    }


    override fun onStartDownload(path: List<DownloadInfo>, callback: RemoteAlbumPageDelegate.Callback) {
        // The dialog is created once and reused for later downloads; onDestroy releases it.
        if(downloaderDialog == null)
            downloaderDialog = DownloaderDialog(requireContext(), MediaStorage.getMediaDirectory())
        aliveAck(false)
        // The lambda wrapped by getDownloadEvent restores aliveAck(true) and leaves selection
        // mode.
        downloaderDialog?.show(path, viewModel.getDownloadEvent(callback){
            aliveAck(true)
            selectView(false)
        })
    }

    /**
     * With as?, nothing happens when the host is not a CameraAlbumActivity.
     */
    private fun aliveAck(work: Boolean){
        (activity as? CameraAlbumActivity)?.aliveAck(work)
    }

    override fun onRelease() {
        activity?.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        downloaderDialog?.release()
    }

    private fun itemSelectedChange(count: Int) {
        requireView().findViewById<TextView>(R.id.viewToolbarTitle)!!.text = count.toString()
    }

    /**
     * true shows the action toolbar, hides the photo and video views, the switch and the bottom
     * bar, and turns off pager input; false reverses each of these.
     */
    private fun selectView(on: Boolean) {
        enableSelectionView(on)
        requireView().findViewById<View>(R.id.viewActionToolbar)!!.visibility =
            if (on) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewActionAlbumPhoto)!!.visibility =
            if (!on) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewActionAlbumVideo)!!.visibility =
            if (!on) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewSwitchDir)!!.visibility = if (!on) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewBottomBar)!!.visibility =
            if (!on) View.VISIBLE else View.GONE
        requireView().findViewById<ViewPagerX>(R.id.viewPager)!!.isUserInputEnabled = !on
        // The count resets to 0 only on entering selection; on leaving, the old number stays in
        // the hidden title.
        if(on) itemSelectedChange(0)
    }

    override fun onItemSelectionEnable(enable: Boolean) {
        super.onItemSelectionEnable(enable)
        selectView(enable)
    }

    override fun onItemSelectedChange(selectedCount: Int) {
        super.onItemSelectedChange(selectedCount)
        itemSelectedChange(selectedCount)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The action toolbar's visibility acts as the selection-mode flag. super.onBackPressed
        // runs first in both cases.
        if (requireView().findViewById<View>(R.id.viewActionToolbar)!!.visibility == View.VISIBLE)
            selectView(false)
        else  destroy()
    }

    private fun destroy() {
        viewModel.destroy()
    }
}
