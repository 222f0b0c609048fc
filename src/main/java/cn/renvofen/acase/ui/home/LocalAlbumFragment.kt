/*
 * Shows the local photo and video album as two pages of a ViewPager, with a toolbar for selecting
 * several items to share or delete. onViewInit builds the view model, which getDelegate() hands to
 * the base album fragment, then wires every button. selectView() is the one switch between
 * browsing and selection mode, and back presses, the base-class selection callbacks and the close
 * and delete buttons all route through it. When the TAB_ICON_BOTTOM argument is true, the fragment
 * runs inside the camera activity and keeps back presses hooked.
 */
package cn.renvofen.acase.ui.home

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager

import cn.renvofen.acase.R
import cn.renvofen.acase.createLoadingDialog
import cn.renvofen.acase.ui.home.viewmodel.LocalAlbumViewModel
import cn.renvofen.acase.ui.widget.SimpleActionBar
import cn.renvofen.caeuicore.album.fragment.AlbumFragment
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.widget.LoadingDialog

import com.google.android.material.tabs.TabLayout

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.frg_local_album.*

const val TAB_ICON_BOTTOM = "TAB_ICON_BOTTOM"

class LocalAlbumFragment : AlbumFragment() {
    private lateinit var viewModel : LocalAlbumViewModel
    /**
     * Built on first use without locking, so it must only be touched from one thread.
     */
    private val loadingDialog : LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        createLoadingDialog(requireContext())
    }
    override fun getViewPagerView(): ViewPager = viewPager
    override fun getTitles(): IntArray = intArrayOf(R.string.cam_setting_photo,R.string.cam_setting_movie)
    override fun getTabLayoutView(): TabLayout? = null
    override fun isLocalAlbum(): Boolean = true
    override fun getDelegate(): AlbumPageDelegate = viewModel
    override fun onViewInit() {
        // Must run before super.onViewInit(), because getDelegate() returns this lateinit field
        // and reading it earlier throws.
        viewModel = LocalAlbumViewModel::class.java.getConstructor(LifecycleOwner::class.java,Context::class.java).newInstance(this,requireContext())
        super.onViewInit()
        viewToolbarClose.setOnClickListener {
            selectView(false)
        }
        selectAllMenuItem = viewToolbarSelection
        viewToolbarShare.setOnClickListener {
            callShareAction()
        }
        viewToolbarDelete.setOnClickListener {
            // Selection mode is left only after the delete action has been started.
            callDeleteAction()
            selectView(false)
        }
        viewToolbarSelection.setOnClickListener {
            // Flips the button's own selected state, then passes that new value to both the menu
            // item and the select-all action.
            it.isSelected = !it.isSelected
            updateSelectAllMenuItem(it.isSelected)
            callAllSelectedAction(it.isSelected)
        }
        viewSwitchDir.setOnClickListener {
            // Toggles pages: 0 goes to 1 and 1 goes to 0, and any other index is left unchanged.
            if(viewPager.currentItem == 0){
                viewPager.currentItem = 1
            }
            else if(viewPager.currentItem == 1){
                viewPager.currentItem = 0

            }
        }
        // The listener shows ic_switch_off while the photo tab is selected, and ic_switch_on
        // otherwise.
        SimpleActionBar(requireContext(),R.color.colorlist_album_icon,arrayOf(viewActionAlbumPhoto,viewActionAlbumVideo),selectedListener = {
            viewSwitchDir.setImageResource(if(it == com.fxtech.huncam.R.id.viewActionAlbumPhoto) R.drawable.ic_switch_off else R.drawable.ic_switch_on)
        }).setupWithViewPager(viewPager)
        // A missing argument counts as false.
        if(arguments?.getBoolean(TAB_ICON_BOTTOM,false) == true){
            moveTabIconToBottom()
            displayInCameraActivity = true
            // Stays hooked permanently, because selectView() changes the hook only when not in the
            // camera activity.
            hookBackPressed(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The empty callback ignores the destroy result here, unlike onBackPressed().
        viewModel.destroy {}
    }
    private fun moveTabIconToBottom(){
        // Moves the bottom bar to the parent's bottom edge and fits the pager between the title
        // bar and the bottom bar.
        viewBottomBar.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topToBottom = ConstraintSet.UNSET
            bottomToBottom = ConstraintSet.PARENT_ID
        }
        viewPager.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topToBottom = com.fxtech.huncam.R.id.viewTitleBar
            bottomToTop = com.fxtech.huncam.R.id.viewBottomBar
        }
        viewTitleBar.text = ""
    }

    override fun layout(): Int = R.layout.frg_local_album
    override fun onSelectViewChange(on: Boolean) {
        super.onSelectViewChange(on)
        selectView(on)
    }
    private fun itemSelectedChange(count : Int){
        viewToolbarTitle.text = count.toString()
    }
    private fun selectView(on : Boolean){
        enableSelectionView(on)
        viewActionToolbar.visibility= if(on) View.VISIBLE else View.GONE
        if(!displayInCameraActivity) {
            hookBackPressed(on)
        }
        viewActionAlbumPhoto.visibility= if(!on) View.VISIBLE else View.GONE
        viewActionAlbumVideo.visibility= if(!on) View.VISIBLE else View.GONE
        viewBottomBar.visibility = if(!on) View.VISIBLE else View.GONE
        viewSwitchDir.visibility = if(!on) View.VISIBLE else View.GONE
        // Paging is turned off while items are being selected.
        viewPager.isUserInputEnabled = !on
        if(on){
            // Entering selection mode resets the shown count to 0 until the base class reports a
            // new count.
            itemSelectedChange(0)
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // A visible action toolbar means selection mode is on, so back only leaves that mode.
        if(viewActionToolbar.visibility == View.VISIBLE){
            selectView(false)
        }
        else if(displayInCameraActivity){
            // Each destroy callback value is passed to the loading dialog, and the activity
            // finishes once the value is false.
            viewModel.destroy {
                loadingDialog(it)
                if(!it){
                    activity?.finish()
                }
            }
        }
    }
    override fun onItemSelectedChange(selectedCount: Int) {
        super.onItemSelectedChange(selectedCount)
        itemSelectedChange(selectedCount)
    }
    override fun onItemSelectionEnable(enable: Boolean) {
        selectView(enable)
    }
    /**
     * Set only from the TAB_ICON_BOTTOM argument.
     */
    private var displayInCameraActivity = false
}
