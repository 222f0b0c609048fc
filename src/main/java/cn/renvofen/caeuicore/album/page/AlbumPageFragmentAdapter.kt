package cn.renvofen.caeuicore.album.page

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.renvofen.caeuicore.album.page.fragment.AlbumPageFragment

/**
 * One page per title (a string resource id, also the page id). Only the shown page is resumed, so
 * the page that registers itself as controller in onResume is the visible one.
 */
open class AlbumPageFragmentAdapter(
    private val fragment: Fragment,
    protected val title: IntArray,
    private val delegate: AlbumPageDelegate,
    private val event: PageFragmentEvent
) : FragmentPagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return AlbumPageFragment(delegate, title[position], event)
    }

    override fun getCount() = title.size

    override fun getPageTitle(position: Int): CharSequence = fragment.getString(title[position])
}
