/*
 * Fills the about screen: the version label gets a fixed literal, and tapping the clear-cache
 * action shows a success toast and writes a debug log line.
 */
package cn.renvofen.acase.ui.home

import android.util.Log
import android.widget.TextView
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.base.BaseFragment
import cn.renvofen.caeuicore.toast

class AboutFragment : BaseFragment() {
    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<TextView>(R.id.viewVersion)!!.text =
            "1.0.4_2110161142"
        requireView().findViewById<TextView>(R.id.viewActionClearCache)!!.setOnClickListener {
            it.toast(R.string.success_clean_cache)
            Log.d("123->","22/16=1")
        }
    }
    override fun layout(): Int {
        return R.layout.frg_about
    }
}
