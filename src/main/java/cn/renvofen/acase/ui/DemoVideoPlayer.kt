/*
 * Wraps one ExoPlayer that plays a bundled raw video and ties it to the given lifecycle: resume
 * sets play-when-ready, pause clears it, and destroy stops and releases the player. Callers bind a
 * PlayerView with attachView, load or stop the clip with setEnable, and update the fullscreen
 * button icon with setFullscreen. The button reference found in attachView is shared with
 * setFullscreen, which does nothing before attachView runs.
 */
package cn.renvofen.acase.ui

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.renvofen.acase.R

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class DemoVideoPlayer(private val context: Context,private val lifecycle: Lifecycle) {

    /**
     * Built once per instance; after ON_DESTROY releases it, every method here still calls this
     * same released player.
     */
    private val player = SimpleExoPlayer.Builder(context).build()
    /**
     * Bound to the Looper of the thread that constructs this object.
     */
    private val delayTaskDispatcher = Handler()
    private var viewFullscreenButton: ImageView? = null

    init {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        player.playWhenReady = true
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        player.playWhenReady = false
                    }
                    // Removing the observer stops later lifecycle events from reaching the
                    // released player.
                    Lifecycle.Event.ON_DESTROY -> {                        player.stop()
                        player.release()
                        source.lifecycle.removeObserver(this)
                    }
                    else -> { }
                }
            }
        })
    }

    private val delayPlayTask = Runnable { player.playWhenReady = true }

    fun attachView(view: PlayerView,fullscreenButtonClick:(View.OnClickListener),renderedFirstFrame:(() -> Unit)) {
        view.player = player
        // Each call adds another listener, so attaching twice runs renderedFirstFrame once per
        // attach.
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                renderedFirstFrame.invoke()
            }
        })
        // Looked up inside the PlayerView layout; if that id is absent the field stays null and
        // setFullscreen has no effect.
        viewFullscreenButton = view.findViewById(R.id.exo_fullscreen)
        viewFullscreenButton?.setOnClickListener(fullscreenButtonClick)
    }

    fun setEnable(enable: Boolean) {
        if (enable) {
            // Rebuilds the source from the raw demo resource on every enable and prepares it.
            // Frames play only while playWhenReady is true, which ON_RESUME sets.
            val uri = RawResourceDataSource.buildRawResourceUri(R.raw.demo)
            val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context))
                .createMediaSource(MediaItem.fromUri(uri))
            player.setMediaSource(mediaSource)
            player.prepare()
        } else {
            player.stop()
        }
    }

    fun setFullscreen(full:Boolean){
        viewFullscreenButton?.setImageResource(if (full) R.drawable.exo_icon_fullscreen_exit else R.drawable.exo_icon_fullscreen_enter)
    }

}
