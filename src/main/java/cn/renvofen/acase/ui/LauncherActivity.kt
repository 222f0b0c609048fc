/*
 * Splash activity that opens MainActivity after two seconds and then finishes itself.
 */
package cn.renvofen.acase.ui

import android.os.Bundle

import cn.renvofen.acase.MainActivity
import cn.renvofen.acase.ui.camera.BaseAppCompatActivity
import cn.renvofen.caeuicore.pushActivity

class LauncherActivity : BaseAppCompatActivity() {

    private val handler = android.os.Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler.postDelayed({
            pushActivity(MainActivity::class.java)
            finish()
        },2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending delayed task, so leaving early does not push MainActivity afterward.
        handler.removeCallbacksAndMessages(null)
    }
}
