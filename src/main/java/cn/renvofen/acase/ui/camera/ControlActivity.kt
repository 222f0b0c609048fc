/*
 * Runs a camera control screen. The activity builds a ControlViewModel, gives it the player
 * container, and wires the buttons and mode bar to it. The view model answers through the Event
 * callbacks, and the activity turns those into view visibility, enabled state and text. A shutter
 * tap reads the selected mode icon, plays a sound in capture mode, and asks the view model to
 * start or stop. Landscape hides the surrounding controls and stretches the player. Back, with no
 * fragments stacked, opens an exit dialog whose confirm button calls powerOff.
 */
package cn.renvofen.acase.ui.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import cn.renvofen.acase.R
import cn.renvofen.acase.ui.BaseAppManager
import cn.renvofen.acase.ui.camera.album.CameraAlbumActivity
import cn.renvofen.acase.ui.camera.preferences.PreferencesActivity
import cn.renvofen.acase.ui.widget.BatteryLevelView
import cn.renvofen.caeuicore.dp
import cn.renvofen.caeuicore.pushActivity
import cn.renvofen.caeuicore.toast
import cn.renvofen.caeuicore.widget.ModeNavigationView
import cn.renvofen.caeuicore.widget.PressImageView
import cn.renvofen.caeuicore.widget.ShutterActionButton

import kotlin.system.exitProcess

import m.mifan.acase.core.ActionOneShot
import m.mifan.acase.core.ActionStart
import m.mifan.acase.core.ActionStop
import m.mifan.acase.core.Case
import m.mifan.acase.core.WorkMode

class ControlActivity : CameraActivity(), ControlViewModel.Event {
    /**
     * Created on first use by the capture path, so onDestroy releases it only if a sound was ever
     * played.
     */
    private var _actionSound: ActionSound? = null
    private val actionSound: ActionSound
        get() = _actionSound ?: ActionSound().also {
            _actionSound = it
        }

    private lateinit var viewModel: ControlViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        // The constructor is looked up by exactly (LifecycleOwner, Context); if it does not exist,
        // getConstructor throws and onCreate fails. The activity is passed for both parameters.
        viewModel = ControlViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        ).newInstance(this, this)
        // init runs before the player container is handed over and before the views are wired, so
        // any callback it triggers runs against views that are not yet set up.
        viewModel.init(this)
        val player = findViewById<FrameLayout>(R.id.viewPlayerContainer)
        viewModel.setUpLiveViewPlayer(player)
        viewBind()
        viewSetup()
    }

    /**
     * Every id looked up here is in activity_control, so the view is never null.
     */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    /**
     * The superclass handles the disconnect first, then the view model is told.
     */
    override fun onDisconnect() {
        super.onDisconnect()
        viewModel.disconnect()
    }
    private fun viewBind() {
        findViewById<PressImageView>(R.id.viewButtonBack).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewActionSettings).setOnClickListener(viewClickListener)
        findViewById<ShutterActionButton>(R.id.viewActionShutter).setOnClickListener(viewClickListener)
        findViewById<PressImageView>(R.id.viewActionAlbum).setOnClickListener(viewClickListener)
        findViewById<ModeNavigationView>(R.id.viewModeNavigation).setOnNavigationItemSelectedListener(
            ModeNavigationView.OnNavigationItemSelectedListener {modeId ->
                viewModel.setWorkMode(modeId)
                // The listener only forwards the mode id. The visible selection is set later by
                // updateUIByModeIcon, once onWorkModeChange reports the new mode.
                false
            }
        )
    }
    private fun viewSetup() {
        // An empty list leaves the navigation bar unconfigured. The label array pairs with the
        // icons by position: video first, photograph second.
        viewModel.getModeListIcon().let { modes ->
            if (modes.isNotEmpty()) {
                findViewById<ModeNavigationView>(R.id.viewModeNavigation).setItems(
                    modes, arrayOf(R.string.text_video,R.string.text_photograph),
                    R.color.mode_icon_color,R.color.mode_icon_selected_color, dp(5)
                )
            }
        }
    }
    private fun updateUIByModeIcon(icon: Int) {
        // -1 means the mode has no icon, so the bar and the shutter are left unchanged.
        if (icon == -1) {
            return
        }
        findViewById<ModeNavigationView>(R.id.viewModeNavigation).selectItem(icon)
        // Only the capture icon makes the shutter a one-shot capture button. Any other icon makes
        // it a start/stop button.
        findViewById<ShutterActionButton>(R.id.viewActionShutter).isCapture = icon == R.drawable.ic_mode_capture
    }
    override fun onInitFinish(working: Boolean, error: Boolean) {
        // Only an error closes the screen; a successful init leaves it as it is.
        if (error) {
            // 链接过程有问题：返回主界面
            finish()
        }
    }
    override fun onShowLoading(work: Boolean) = loadingDialog(work)
    override fun onShowMessage(msg: Int) = toast(msg)
    override fun onShowMessage(msg: String) = toast(msg)

    override fun onWorkModeChange(mode: WorkMode) {
        updateUIByModeIcon(viewModel.getModeIcon(mode))
    }
    private fun recStatus(work: Boolean) {
        var drawable = findViewById<TextView>(R.id.viewTextRecStatus).compoundDrawables[0]
        // The tag marks that one retry has already been posted. On the first call with no
        // drawable, the tag is set and recStatus is re-run on the next frame. A second call with
        // no drawable goes to the else branch, where the safe cast yields null and nothing
        // animates. Visibility is still applied on every call.
        if (drawable == null && findViewById<TextView>(R.id.viewTextRecStatus).tag == null) {
            // 首次调用时图标尚未就绪，延后再试
            findViewById<TextView>(R.id.viewTextRecStatus).tag = work
            findViewById<TextView>(R.id.viewTextRecStatus).post {
                recStatus(work)
            }
        } else {
            drawable = drawable as? AnimationDrawable
            if (work) {
                drawable?.start()
            } else {
                drawable?.stop()
            }
        }
        findViewById<TextView>(R.id.viewTextRecStatus).visibility = if (work) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    private fun shutterWorkChange(work: Boolean) {
        recStatus(work)
        findViewById<PressImageView>(R.id.viewActionSettings).visibility = if (work) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<PressImageView>(R.id.viewActionAlbum).visibility = if (work) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<TextView>(R.id.viewTextAlbum).visibility = if (work) {
            View.GONE
        } else {
            View.VISIBLE
        }
        findViewById<ModeNavigationView>(R.id.viewModeNavigation).visibility = if (work) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onShutterResult(result: Case.ShutterResult) {
        if (!result.success) {
            return
        }
        if (result.action != ActionOneShot) {
            // One-shot results leave isWorking alone, so taking a photo never puts the button into
            // its working state.
            findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking = result.work
        }
        // Only start and stop change the layout; one-shot and any other action fall through
        // without doing anything.
        when (result.action) {
            ActionStart -> {
                shutterWorkChange(true)
            }
            ActionStop -> {
                shutterWorkChange(false)
            }
        }
    }
    /**
     * Disabled controls are dimmed to half opacity and come back to full opacity when enabled.
     */
    private fun actionViewEnable(enable: Boolean) {
        findViewById<PressImageView>(R.id.viewActionSettings).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<ModeNavigationView>(R.id.viewModeNavigation).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<ShutterActionButton>(R.id.viewActionShutter).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
        findViewById<PressImageView>(R.id.viewActionAlbum).run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
    }
    override fun onShutter(work: Boolean) {
        // While work is true, the settings, mode bar, shutter and album controls stay disabled.
        actionViewEnable(!work)
    }
    override fun onResolutionChange(new: String) {
        findViewById<TextView>(R.id.viewTextRes).text = new
    }
    override fun onBatteryLevelChange(level: Int) {
        findViewById<BatteryLevelView>(R.id.viewIconBattery).setLevel(level)
    }
    override fun onRecordTimeChange(time: String) {
        findViewById<TextView>(R.id.viewTextRecStatus).text = time
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape selects full screen; any other orientation restores the normal layout.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }
    private fun setFullScreen(full: Boolean) {
        findViewById<PressImageView>(R.id.viewActionSettings).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.viewTextRes).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<BatteryLevelView>(R.id.viewIconBattery).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<PressImageView>(R.id.viewActionAlbum).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<ModeNavigationView>(R.id.viewModeNavigation).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<View>(R.id.viewTopPadding).visibility = if (full) View.GONE else View.VISIBLE
        findViewById<PressImageView>(R.id.viewButtonBack).visibility = if (full) View.GONE else View.VISIBLE
        (findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams as ConstraintLayout.LayoutParams).apply {
            if (full) {
                height = ConstraintLayout.LayoutParams.MATCH_PARENT
                dimensionRatio = ""
            } else {
                height = 0
                dimensionRatio = "H,16:9"
            }
        }.run {
            // The params are assigned back to the container so the new height and ratio are
            // applied.
            findViewById<FrameLayout>(R.id.viewPlayerContainer).layoutParams = this
        }
    }
    override fun onBackPressed() {
        // Fragments on the back stack are popped first; the exit dialog appears only when none are
        // left.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            showExitDialog()
        }
    }
    private fun showExitDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.view_control_exit_dialog, null, false)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .show()
        view.findViewById<View>(R.id.viewActionConfirm)!!.setOnClickListener {
            // Only a true result shows the toast, clears BaseAppManager and ends the process with
            // code 0. A false result leaves the dialog open.
            viewModel.powerOff { result ->
                if (result) {
                    toast(R.string.shutdown_success_msg)
                    BaseAppManager.clear()
                    exitProcess(0)
                }
            }
        }
        // Return leaves the camera screen without powering off.
        view.findViewById<View>(R.id.viewActionReturn)!!.setOnClickListener {
            finish()
        }
        view.findViewById<View>(R.id.viewActionCancel)!!.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * One listener serves the back, settings, album and shutter views and picks the action by view
     * id.
     */
    private val viewClickListener = View.OnClickListener { v ->
        when(v.id) {
            R.id.viewButtonBack -> {
                onBackPressed()
            }
            R.id.viewActionSettings -> {
                pushActivity(PreferencesActivity::class.java)
            }
            R.id.viewActionAlbum -> {
                pushActivity(CameraAlbumActivity::class.java)
            }
            R.id.viewActionShutter -> {
                val modeIcon = findViewById<ModeNavigationView>(R.id.viewModeNavigation).selectedIconId
                val mode = viewModel.getCaseMode(modeIcon)
                // The capture sound plays before the shutter request is sent, and only in capture
                // mode.
                if (findViewById<ShutterActionButton>(R.id.viewActionShutter).isCapture) {
                    actionSound.capture(this, R.raw.photo_sound)
                }
                // The start flag is the inverse of isWorking: an idle button asks to start (true)
                // and a working one asks to stop (false).
                viewModel.shutter(mode, !findViewById<ShutterActionButton>(R.id.viewActionShutter).isWorking,
                    findViewById<ShutterActionButton>(R.id.viewActionShutter).isCapture
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released only if the capture path ever created it.
        _actionSound?.release()
    }
}
