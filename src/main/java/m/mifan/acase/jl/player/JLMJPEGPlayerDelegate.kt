/*
 * Adapts MJPEGPlayerView to LiveViewPlayer.Delegate for the JL protocol. The view is created on
 * the first getPlayerView call and pointed at the fixed preview URL. Until then, play, stop and
 * setEventListener do nothing because they go through the nullable view.
 */
package m.mifan.acase.jl.player

import android.content.Context
import android.view.View
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.jl.JL_VIDEO_PREVIEW_URL
import m.mifan.acase.jl.JlProtocol
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer

class JLMJPEGPlayerDelegate(private val protocol: JlProtocol) : LiveViewPlayer.Delegate {
    private var playerView: MJPEGPlayerView? = null
    private var lastMode: String = "VideoCapture"
    /**
     * Both arguments are ignored; no mode change is sent.
     */
    override fun play(modeValue: String, restore: Boolean) {
        playerView?.startPlayback()
    }

    /**
     * Playback starts only if the camera reports success on switching to the requested work mode.
     */
    override suspend fun play(modeValue: String) {
        if(protocol.setWorkMode(modeValue).success){
            playerView?.startPlayback()
        }
 
    }
    
    override suspend fun stop(restore: Boolean) {
        playerView?.stopPlayback()
    }

    override fun getPlayerView(context: Context): View {
        if (playerView == null) {
            playerView = MJPEGPlayerView(context).also {
                it.setSource(JL_VIDEO_PREVIEW_URL)
            }
        }
        return playerView!!
    }

    override fun setEventListener(event: MjpegPlayer.Event) {
        playerView?.setEventListener(event)
    }

    override fun release() {
    }
}
