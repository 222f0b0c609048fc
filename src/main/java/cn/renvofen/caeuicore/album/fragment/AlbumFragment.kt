/*
 * Base screen for a paged album. On view init it installs a page adapter on the subclass's
 * ViewPager and links the optional TabLayout. Pages talk back through PageFragmentEvent, and the
 * PageFragmentController they register receives the select-all, delete and share commands from
 * here. Selection changes flow back through onItemSelectedChange to keep the select-all icon in
 * step.
 */
package cn.renvofen.caeuicore.album.fragment

import android.os.Build
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.page.AlbumPageDelegate
import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.PageFragmentController
import cn.renvofen.caeuicore.album.page.PageFragmentEvent
import cn.renvofen.caeuicore.album.page.fragment.ACTION_DELETE
import cn.renvofen.caeuicore.album.page.fragment.ACTION_DELETE_LOCAL
import cn.renvofen.caeuicore.album.page.fragment.ACTION_SHARE
import cn.renvofen.caeuicore.base.OnBackPressedFragment
import com.google.android.material.tabs.TabLayout

@Deprecated("有功能缺陷，后续不要使用")
abstract class AlbumFragment : OnBackPressedFragment(), PageFragmentEvent {
    /**
     * Set only by onSetPageFragmentController; before that, every call through it is skipped.
     */
    protected var pageFragmentController: PageFragmentController? = null
    /**
     * Optional icon set by subclasses; its isSelected flag mirrors the all-selected state.
     */
    protected var selectAllMenuItem: ImageView? = null

    open fun isLocalAlbum() = false

    abstract fun getViewPagerView(): ViewPager
    abstract fun getTabLayoutView(): TabLayout?
    abstract fun getTitles(): IntArray
    abstract fun getDelegate(): AlbumPageDelegate
    /**
     * Passes this fragment both as the host and as the PageFragmentEvent listener.
     */
    protected open fun getPageAdapter(): AlbumPageFragmentAdapter = AlbumPageFragmentAdapter(
        this,
        getTitles(),
        getDelegate(),
        this
    )

    private fun setup() {
        val viewPager = getViewPagerView()
        viewPager.adapter = getPageAdapter()
        // A null TabLayout simply leaves the pager without tabs.
        getTabLayoutView()?.setupWithViewPager(viewPager)
    }

    override fun onViewInit() {
        super.onViewInit()
        setup()
    }

    /**
     * Also informs the hosting activity when it implements SelectionEnableCallback.
     */
    fun enableSelectionView(enable: Boolean) {
        println("========enableSelectionView:enable=$enable , $pageFragmentController")
        pageFragmentController?.onSelectViewChange(enable)
        (activity as? SelectionEnableCallback)?.onSelectionEnable(enable)
    }

    fun callAllSelectedAction(selected: Boolean) {
        pageFragmentController?.onSelectedAll(selected)
    }

    fun callDeleteAction() {
        // With no controller the comparison is false, so the flow continues and the later calls do
        // nothing.
        if (pageFragmentController?.getSelectedCount() == 0) {
            return
        }

        // Local albums on API 30 and above send ACTION_DELETE_LOCAL at once. Every other case asks
        // for confirmation first, then sends ACTION_DELETE and calls the onSelectViewChange hook
        // with false.
        if (isLocalAlbum() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            pageFragmentController?.onActionChange(ACTION_DELETE_LOCAL)
        } else {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.case_ui_core_delete_file_tips)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    pageFragmentController?.onActionChange(ACTION_DELETE)
                    onSelectViewChange(false)
                }
                .show()
        }
    }

    fun callShareAction() {
        pageFragmentController?.onActionChange(ACTION_SHARE)
    }

    protected fun updateSelectAllMenuItem(selectAll: Boolean) {
        val item = selectAllMenuItem ?: return
        item.isSelected = selectAll
        item.setImageResource(
            if (selectAll) R.drawable.ic_album_checkbox_checked else R.drawable.ic_album_checkbox
        )
    }

    protected open fun onSelectViewChange(on: Boolean) {

    }

    override fun onItemSelectionEnable(enable: Boolean) {

    }

    fun isSelectAll(): Boolean {
        return pageFragmentController?.isSelectAll() ?: false
    }

    override fun onSetPageFragmentController(pageFragmentController: PageFragmentController) {
        this.pageFragmentController = pageFragmentController
    }

    override fun onItemClick(position: Int, item: MediaItem) {}

    /**
     * Changes the icon only when it disagrees with the controller. For example, a checked icon
     * plus a cleared item makes isSelectAll() false, so the icon turns unchecked. Inside run,
     * isSelected is the ImageView's flag.
     */
    override fun onItemSelectedChange(selectedCount: Int) {
        selectAllMenuItem?.run {
            if (isSelected && !isSelectAll()) {
                updateSelectAllMenuItem(false)
            } else if (!isSelected && isSelectAll()) {
                updateSelectAllMenuItem(true)
                println("============onItemSelectedChange:true")
            }
        }
    }

    interface SelectionEnableCallback {
        fun onSelectionEnable(enable: Boolean)
    }
}
