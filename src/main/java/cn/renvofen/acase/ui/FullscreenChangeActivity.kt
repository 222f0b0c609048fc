/*
 * Base activity that treats landscape as fullscreen. setFullscreen requests sensor landscape or
 * portrait, and the resulting configuration change hides or restores the system bars. While
 * landscape is requested, Back leaves fullscreen instead of closing the activity. Subclasses can
 * override onFullscreenChange and onExitFullscreenAction.
 */
package cn.renvofen.acase.ui

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.res.Configuration
import android.view.View

import cn.renvofen.acase.ui.camera.BaseAppCompatActivity

open class FullscreenChangeActivity : BaseAppCompatActivity() {

    /**
     * -1 means the pre-fullscreen flags have not been captured yet. They are saved on the first
     * change and restored when the activity leaves landscape.
     */
    private var originalSystemUIVisibility: Int = -1

    private var isFullscreen = false

    /**
     * Reads the requested orientation, not the isFullscreen field, so it is true only while sensor
     * landscape is requested.
     */
    fun isFullscreen():Boolean = requestedOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    fun setFullscreen( value: Boolean) {
        isFullscreen = value
        requestedOrientation = if (!value){
            SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }else{
            SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The platform calls this only for changes the activity declares it handles; the new
        // orientation, not the request, decides the bar state.
        onFullscreenChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    protected open fun onFullscreenChange(full:Boolean){
        if (originalSystemUIVisibility == -1)
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (full)( View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) else originalSystemUIVisibility
    }

    protected open fun onExitFullscreenAction(){
        setFullscreen(false)
    }

    override fun onBackPressed() {
        if (isFullscreen()){
            onExitFullscreenAction()
        }else{
            super.onBackPressed()
        }
    }
}
