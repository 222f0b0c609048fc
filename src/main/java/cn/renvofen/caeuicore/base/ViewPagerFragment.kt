/*
 * Runs onViewInit once, the first time the fragment both has a view and counts as visible. The
 * visibility hint, resume and view creation each retry the check, since any of them can come last.
 */
package cn.renvofen.caeuicore.base

import android.os.Bundle
import android.view.View

abstract class ViewPagerFragment : BaseFragment() {
    protected open var isVisibleToUser: Boolean = false

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        println("=============setUserVisibleHint:$isVisibleToUser")
        callViewInit()
    }

    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
        callViewInit()
    }

    override fun onPause() {
        super.onPause()
        isVisibleToUser = false
    }

    protected open var firstInit = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callViewInit()
    }

    private fun callViewInit() {
        if (view != null && firstInit && isVisibleToUser) {
            // Cleared before onViewInit so that later checks, including ones it triggers, skip it.
            firstInit = false
            onViewInit()
        }
    }
}
