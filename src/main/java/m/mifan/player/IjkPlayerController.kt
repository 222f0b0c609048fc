/*
 * Keeps a time and progress readout in step with an IjkMediaPlayer and reports it through Event.
 * While shown, updateRunnable reports formatted position, duration and percent progress on the
 * main looper every second. play() and pause() both stop those updates, so callers use onShow() to
 * restart them. A seek pauses playback and remembers whether it was playing, and onSeekStop()
 * resumes both playback and updates.
 */
package m.mifan.player

import android.os.Handler
import android.os.Looper
import java.util.Formatter
import java.util.Locale
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkPlayerController(private val ijkPlayer: IjkMediaPlayer, private val event: Event) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Reposts itself every 1000 ms until onHide() removes it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateDuration()
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * The default of -1 means the player's current position is read. For example, a position of
     * 30000 with a duration of 120000 gives a progress of 25.
     */
    fun updateDuration(position: Long = -1) {
        val timeStamp = if (position == -1L) {
            ijkPlayer.currentPosition
        } else {
            position
        }
        val duration = ijkPlayer.duration
        event.onUpdateTimeText(
            stringForTime(timeStamp),
            stringForTime(duration),
            Math.round(timeStamp * 1f / duration * 100)
        )
    }


    fun play() {
        onHide()
        ijkPlayer.start()
    }

    fun pause() {
        onHide()
        ijkPlayer.pause()
    }

    /**
     * Removing first keeps at most one update chain running.
     */
    fun onShow() {
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    fun onHide() {
        mainHandler.removeCallbacks(updateRunnable)
    }

    fun onCompletion() {
        pause()
        ijkPlayer.seekTo(0)
        updateDuration(0)
    }

    fun onSeek(progress: Int) {
        // For example, progress 50 with a duration of 200000 ms seeks to 100000.
        val nextPosition = (progress / 100f * ijkPlayer.duration).toLong()
        ijkPlayer.seekTo(nextPosition)
        updateDuration(nextPosition)
        println("===============seekState:${seekState}")
    }

    private var seekState = false
    private var lastSeekPlayState = false

    fun onSeekStart() {
        seekState = true
        // Recorded before pause(), so that onSeekStop() knows whether to resume.
        lastSeekPlayState = ijkPlayer.isPlaying
        pause()
    }

    fun onSeekStop() {
        seekState = false
        if (lastSeekPlayState) {
            play()
            onShow()
        }
    }

    fun release() {
        onHide()
    }

    /**
     * formatBuilder is cleared first because formatter appends to it. For example, 3725000 ms
     * gives "1:02:05" and 65000 ms gives "01:05".
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        formatBuilder.setLength(0)
        return if (hours > 0) formatter.format("%d:%02d:%02d", hours, minutes, seconds)
            .toString() else formatter.format("%02d:%02d", minutes, seconds).toString()
    }


    interface Event {
        fun onUpdateTimeText(position: String, duration: String, progress: Int)
    }
}
