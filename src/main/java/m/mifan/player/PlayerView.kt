/*
 * Hosts a surface and overlay controls around a single IjkMediaPlayer. setDataSource resets the
 * player and prepares it asynchronously, and the prepared listener then starts playback and hides
 * the loading view. The surface callbacks hand the player each new surface, pause it when the
 * surface goes away and replay the play-button click when it comes back. The flags isPlaying and
 * controlViewShown are shared by playOrPause and setControlViewDisplay to decide which of the play
 * and pause buttons is visible. User actions are forwarded to IjkPlayerController, which reports
 * time text and progress back through its Event callback.
 */
package m.mifan.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import m.mifan.ijklibrary.R

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Video view around one IjkMediaPlayer, created with the view; the overlay controls start hidden
 * because controlViewShown starts false.
 */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * One player serves the view for its whole life; setDataSource reuses it by resetting it
     * rather than creating a new one.
     */
    private val player: IjkMediaPlayer = IjkMediaPlayer()
    /**
     * While false, playOrPause leaves the play and pause buttons alone, so a hidden overlay stays
     * hidden.
     */
    private var controlViewShown = false
    private lateinit var playerController: IjkPlayerController
    private var needAutoResumePlay = false
    /**
     * Mirrors the last playOrPause call made by this view, not the player's own state.
     */
    private var isPlaying = false
    var playEvent: Event? = null

    init {
        // Attaching to this view makes the layout's children findable, so initView must run after
        // inflation.
        LayoutInflater.from(context).inflate(R.layout.view_ijk_lib_player, this, true)
        initView()
    }

    private fun initView() {
        findViewById<SurfaceView>(R.id.surfaceView)!!.holder.addCallback(object :
            SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                // Called on every size or format change, so the player always renders to the
                // current surface.
                player.setSurface(holder?.surface)
            }


            // The flag is set only if pause() did not throw and the video was playing;
            // surfaceCreated reads it to resume playback.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    player.pause()
                    needAutoResumePlay = isPlaying
                } catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }

            // Resuming through performClick runs the same path as a user tap: mark playing, tell
            // the controller to play and hide the overlay.
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (needAutoResumePlay) {
                    needAutoResumePlay = false
                    findViewById<ImageView>(R.id.playButton)!!.performClick()
                }
            }
        })

        // Playback starts here and not in setDataSource, because prepareAsync returns before the
        // media is ready.
        player.setOnPreparedListener { mp ->
            mp!!.start()
            findViewById<ProgressBar>(R.id.loadingView)!!.visibility = GONE
            playOrPause(true)
        }

        player.setOnErrorListener { _, _, _ ->
            playOrPause(false, true)
            false
        }

        // 播放器UI控制
        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView)!!.text = position
                findViewById<TextView>(R.id.durationTextView)!!.text = duration
                findViewById<SeekBar>(R.id.seekBar)!!.progress = progress
            }

        })

        // 视图点击回调
        setOnClickListener {
            // The new value is read back right after the toggle to choose between onShow and
            // onHide.
            setControlViewDisplay(!controlViewShown)

            if (controlViewShown) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }

        // Unlike the pause button, this one also hides the overlay once playback resumes.
        findViewById<ImageView>(R.id.playButton)!!.setOnClickListener {
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }

        findViewById<ImageView>(R.id.pauseButton)!!.setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }


        // isPlaying becomes false before the overlay is shown, so the play button and not the
        // pause button reappears.
        player.setOnCompletionListener { mp ->
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar)!!.progress = 0
            playerController.onCompletion()
        }

        findViewById<SeekBar>(R.id.seekBar)!!.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // onUpdateTimeText also sets progress, which fires this callback with fromUser
                // false; forwarding only user drags keeps those updates from turning into seeks.
                if (fromUser) {
                    playerController.onSeek(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playerController.onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                playerController.onSeekStop()
            }
        })
    }

    fun setDataSource(path: String) {
        // Resetting first lets a player that is already prepared or playing take a new path.
        player.reset()
        player.dataSource = path
        player.prepareAsync()
    }

    fun getPosition(): Long {
        return player.currentPosition
    }

    fun getDuration(): Long {
        return player.duration
    }

    /**
     * For example, play=false with the overlay shown makes the play button visible and hides the
     * pause button, then the listener gets false.
     */
    private fun playOrPause(play: Boolean, error: Boolean = false) {
        isPlaying = play
        if (controlViewShown) {
            findViewById<ImageView>(R.id.playButton)!!.visibility = if (play) GONE else VISIBLE
            findViewById<ImageView>(R.id.pauseButton)!!.visibility = if (play) VISIBLE else GONE
        }

        playEvent?.onPlayStatus(play)
        if (error) {
            findViewById<FrameLayout>(R.id.viewError)!!.visibility = VISIBLE
        }
    }


    /**
     * Only the button that matches isPlaying is changed; with isPlaying true and display true, the
     * pause button is shown and the play button is left as it is.
     */
    private fun setControlViewDisplay(display: Boolean) {
        findViewById<TextView>(R.id.positionTextView)!!.visibility =
            if (display) VISIBLE else GONE
        findViewById<TextView>(R.id.durationTextView)!!.visibility =
            if (display) VISIBLE else GONE
        findViewById<SeekBar>(R.id.seekBar)!!.visibility = if (display) VISIBLE else GONE
        if (isPlaying) {
            findViewById<ImageView>(R.id.pauseButton)!!.visibility = if (!display) GONE else VISIBLE
        } else {
            findViewById<ImageView>(R.id.playButton)!!.visibility = if (!display) GONE else VISIBLE
        }
        controlViewShown = display
    }

    fun release() {
        player.release()
        // playerController is always set by initView during construction, so this lateinit access
        // is already initialized.
        playerController.release()
    }


    interface Event {
        // 播放状态
        fun onPlayStatus(play: Boolean)
    }
}
