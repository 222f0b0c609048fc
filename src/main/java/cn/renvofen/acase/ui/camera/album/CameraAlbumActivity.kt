/*
 * Hosts an album screen with two tabs, the device album and the phone's local album, under a top
 * bar of icon buttons. onCreate builds an AliveAckMixin by reflection and starts it. It then wires
 * a FragmentNavigation factory that maps a tab id to a new fragment, shows the device tab, and
 * lets SimpleActionBar clicks swap fragments. onSelectionEnable hides the top icons while
 * selection is on.
 */
package cn.renvofen.acase.ui.camera.album

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import cn.renvofen.acase.R
import cn.renvofen.acase.ui.camera.CameraActivity
import cn.renvofen.acase.ui.camera.preferences.AliveAckMixin
import cn.renvofen.acase.ui.home.FragmentNavigation
import cn.renvofen.acase.ui.home.LocalAlbumFragment
import cn.renvofen.acase.ui.home.TAB_ICON_BOTTOM
import cn.renvofen.acase.ui.widget.SimpleActionBar
import cn.renvofen.caeuicore.album.fragment.AlbumFragment

class CameraAlbumActivity : CameraActivity(), AlbumFragment.SelectionEnableCallback {
    //onCreate时初始化
    private lateinit var aliveAck: AliveAckMixin
    private lateinit var fragmentNavigation: FragmentNavigation

    /**
     * Reads the lateinit field, so calling this before onCreate throws
     * UninitializedPropertyAccessException.
     */
    fun aliveAck(work: Boolean) {
        if (work) {
            aliveAck.startAliveAck()
        } else {
            aliveAck.stopAliveAck()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album2)
        // getConstructor needs a public constructor with exactly these two parameter types; this
        // activity is passed as both the LifecycleOwner and the Context.
        aliveAck = AliveAckMixin::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        ).newInstance(this, this)
        aliveAck.startAliveAck()
        findViewById<ImageView>(R.id.viewActionClose)!!.setOnClickListener { onBackPressed() }
        fragmentNavigation = FragmentNavigation(
            supportFragmentManager, R.id.viewFragmentContainer
        ) {
            // Each navigation builds a fresh fragment instance; any id other than the two album
            // tabs throws, so every id handed to navigateByReplace must be one of them.
            when (it) {
                com.fxtech.huncam.R.id.viewActionAlbumDevice -> {
                    CameraAlbumFragment()
                }
                com.fxtech.huncam.R.id.viewActionAlbumPhone -> {
                    LocalAlbumFragment().apply {
                        arguments = bundleOf(TAB_ICON_BOTTOM to true)
                    }
                }
                else -> {
                    throw IllegalArgumentException("未支持的id:$it")
                }
            }
        }
        // Shows the device tab first, matching the initially selected id given to SimpleActionBar
        // below.
        fragmentNavigation.navigateByReplace(com.fxtech.huncam.R.id.viewActionAlbumDevice)

        val imgViewActionAlbumInternal = findViewById<ImageView>(R.id.viewActionAlbumDevice)!!
        val imgViewActionAlbumPhone = findViewById<ImageView>(R.id.viewActionAlbumPhone)!!
        // The click handler passes the clicked view's id, so the icon ids must match the ids the
        // factory accepts.
        SimpleActionBar(
            this,
            R.color.colorlist_album_top_icon,
            arrayOf(
                imgViewActionAlbumInternal,
                imgViewActionAlbumPhone
            ),
            com.fxtech.huncam.R.id.viewActionAlbumDevice
        ).clickHandler = { fragmentNavigation.navigateByReplace(it.id) }
    }

    override fun onSelectionEnable(enable: Boolean) {
        // enable true sets all three icons to GONE; false restores them to VISIBLE.
        findViewById<ImageView>(R.id.viewActionAlbumDevice)!!.visibility =
            if (enable) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.viewActionAlbumPhone)!!.visibility =
            if (enable) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.viewActionClose)!!.visibility =
            if (enable) View.GONE else View.VISIBLE
    }

    override fun hasFastClick(): Boolean {
        return false
    }
}
