/*
 * Page adapter that builds a RemoteAlbumPageFragment for each tab instead of the base page
 * fragment.
 */
package cn.renvofen.caeuicore.album.page

import androidx.fragment.app.Fragment
import cn.renvofen.caeuicore.album.page.fragment.RemoteAlbumPageFragment

class RemoteAlbumPageFragmentAdapter(
    fragment: Fragment,
    title: IntArray,
    private val delegate: RemoteAlbumPageDelegate,
    private val event: PageFragmentEvent
) : AlbumPageFragmentAdapter(fragment, title, delegate, event) {

    /**
     * Builds a fresh page per call, titled from the inherited title array.
     */
    override fun getItem(position: Int): Fragment {
        return RemoteAlbumPageFragment(delegate, title[position], event)
    }
}
