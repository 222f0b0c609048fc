/*
 * Wraps a player Delegate so the UI can place a preview view into a container, forward an MJPEG
 * event listener, and start or stop playback. Each call passes straight through to the delegate,
 * and detach releases it. stop is the only call routed through the supplied coroutine scope,
 * because the delegate's stop is a suspend function and this stop is not.
 */
package m.mifan.acase.core

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer

class LiveViewPlayer(
    private val scope: CoroutineScope,
    private val delegate: Delegate
) {
    interface Delegate {
        fun getPlayerView(context: Context): View?
        fun setEventListener(event: MjpegPlayer.Event)
        fun play(modeValue: String, restore: Boolean)
        suspend fun play(modeValue: String)
        suspend fun stop(restore: Boolean)
        fun release()
    }

    fun attach(viewGroup: ViewGroup) {
        var view = delegate.getPlayerView(viewGroup.context)
        // When the delegate supplies no view, a white TextView with a short message is added in
        // its place, so the container still shows something.
        if (view == null) {
            view = TextView(viewGroup.context).apply {
                text = "player view = null"
                setTextColor(Color.WHITE)
            }
        }
        viewGroup.addView(view)
    }

    fun setEventListener(event: MjpegPlayer.Event) {
        delegate.setEventListener(event)
    }

    fun detach() {
        delegate.release()
    }

    fun play(modeValue: String, restore: Boolean) {
        delegate.play(modeValue, restore)
    }

    suspend fun play(modeValue: String) {
        delegate.play(modeValue)
    }

    fun stop(restore: Boolean) {
        // The stop is launched rather than awaited, so this returns before the delegate has
        // finished stopping; a play issued right after may run while the stop is still in
        // progress.
        scope.launch {
            delegate.stop(restore)
        }
    }
}
