/*
 * Album base for remote sources: it requires a remote delegate, swaps in the remote page adapter
 * and adds a download command that sends action code 2 to the page controller.
 */
package cn.renvofen.caeuicore.album.fragment

import cn.renvofen.caeuicore.album.page.AlbumPageFragmentAdapter
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageDelegate
import cn.renvofen.caeuicore.album.page.RemoteAlbumPageFragmentAdapter

abstract class RemoteAlbumFragment : AlbumFragment() {
    abstract override fun getDelegate(): RemoteAlbumPageDelegate
    override fun getPageAdapter(): AlbumPageFragmentAdapter {
        return RemoteAlbumPageFragmentAdapter(this, getTitles(), getDelegate(), this)
    }

    open fun callDownloadAction() {
        pageFragmentController?.onActionChange(2)
    }
}
