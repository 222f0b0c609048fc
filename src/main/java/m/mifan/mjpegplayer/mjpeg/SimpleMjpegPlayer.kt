/*
 * Plays an MJPEG stream onto the surface of a SurfaceHolder. Playback starts only once both
 * start() has been called and the surface exists, whichever happens last. A DisplayRunnable then
 * runs on a single-thread executor: it gets an InputStream from streamDelegate, decodes frames
 * with SimpleMJPEGInputStream and draws each one through display. readyPlay and surfaceReady are
 * the shared gates. The worker's work flag is its stop signal, and clearing it closes the stream.
 * setDisplay must be called first, because surfaceReady is only set by the registered callback.
 */
package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import java.io.InputStream
import java.util.concurrent.Executors
import m.mifan.mjpegplayer.Display

class SimpleMjpegPlayer @JvmOverloads constructor(private val streamDelegate: InStreamDelegate = DefaultInStreamDelegate()) {
    /**
     * With a single thread, a runnable queued by workThread starts only after the previous run()
     * has returned.
     */
    private val threadPool = Executors.newSingleThreadExecutor()
    private var displayRunnable: DisplayRunnable? = null
    private var readyPlay = false
    private val display = Display()
    private val dropFrameSize = 200
    private val dropFrameMinDuration = 100

    var event: Event? = null
    private val uiHandler = Handler(Looper.getMainLooper())

    var dataSource: String? = null
    private var surfaceHolder: SurfaceHolder? = null
    var surfaceReady = false
        private set

    private val callback = object : SurfaceHolder.Callback {
        // readyPlay is cleared here, so a later surfaceCreated does not resume playback until
        // start() is called again.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            display.releaseSurface()
            stop()
            surfaceReady = false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            display.setSurface(holder.surface)
            surfaceReady = true
            // Playback starts here only if start() was already called; only then does a null or
            // empty dataSource throw IllegalArgumentException.
            if (readyPlay) {
                workThread(dataSource, holder.surface)
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        }
    }

    /**
     * STATE_PLAY_READY goes to event directly on the caller's thread, unlike the worker's events,
     * which are posted to the main looper.
     */
    @Synchronized
    fun start() {
        event?.onStateChange(STATE_PLAY_READY)
        readyPlay = true
        // If the surface is not ready yet, only readyPlay is set, and surfaceCreated launches the
        // worker later.
        if (surfaceReady) {
            workThread(dataSource, surfaceHolder?.surface)
        }
    }

    @Synchronized
    fun stop() {
        readyPlay = false
        displayRunnable?.work = false
        log("=======player stop")
    }

    @Synchronized
    private fun stopBySurfaceDestroyed() {
        displayRunnable?.work = false
    }

    /**
     * After shutdownNow the executor rejects new tasks, so a later start() that reaches execute
     * throws RejectedExecutionException.
     */
    fun release() {
        uiHandler.removeCallbacksAndMessages(null)
        stop()
        threadPool.shutdownNow()
    }

    private fun workThread(dataSource: String?, surface: Surface?) {
        if (dataSource.isNullOrEmpty() || surface == null) {
            throw IllegalArgumentException("dataSource or surface is null or empty")
        }

        // Signals any earlier worker to end before a new one is queued behind it.
        displayRunnable?.work = false

        if (readyPlay) {
            displayRunnable = DisplayRunnable(dataSource, surface)
            threadPool.execute(displayRunnable!!)
        }
    }

    fun setDisplay(surfaceHolder: SurfaceHolder) {
        // Removing first keeps the callback registered once when setDisplay is called repeatedly
        // with the same holder.
        surfaceHolder.removeCallback(callback)
        surfaceHolder.addCallback(callback)
        this.surfaceHolder = surfaceHolder
    }

    inner class DisplayRunnable(private val source: String, private val surface: Surface) : Runnable {
        private var inStream: SimpleMJPEGInputStream? = null
        /**
         * Written on the worker thread but closed from whichever thread clears work.
         */
        @Volatile
        private var httpStream: InputStream? = null

        @Volatile
        var work = true
            set(value) {
                field = value
                // Closing the stream also ends a read blocked on the worker thread.
                if (!value) {
                    try {
                        httpStream?.close()
                    } catch (ignore: Exception) {
                    }
                }
            }

        @Volatile
        var isRunning = false
            private set

        override fun run() {
            log("================")

            var stream: InputStream? = null
            try {
                stream = streamDelegate.getStream(source)
            } catch (e: Exception) {
                e.printStackTrace()
                // The post-decrement test runs for retry values 15 down to 0, so at most 16 more
                // attempts are made, 2000 ms apart; clearing work ends the retries early.
                var retry = 15
                while (retry-- >= 0 && work) {
                    try {
                        Thread.sleep(2000)
                        log("================ stream retry $retry")
                        stream = streamDelegate.getStream(source)
                        if (stream != null) break
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }

            if (stream == null) {
                log("================ stream ==null")
                return
            }

            // The stream becomes closable through work only from here on; before this, a cleared
            // work flag is caught by the loop test.
            httpStream = stream
            inStream = SimpleMJPEGInputStream(stream)
            var bmp: Bitmap? = null
            var notify = true
            isRunning = true
            while (work) {
                try {
                    bmp = inStream?.readMjpegFrame()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    log("=========================OutOfMemoryError")
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("================图片解析异常")
                    // A failed read ends playback, as the end of the stream does.
                    break
                }

                // Null when the stream has ended or the frame does not decode.
                if (bmp == null || bmp.isRecycled) break

                // Report the frame size only for the first decoded frame
                if (notify) {
                    notify = false
                    val w = bmp.width
                    val h = bmp.height
                    event?.let { uiHandler.post { it.onSizeChange(w, h) } }
                }
                try {
                    // A frame decoded after work was cleared or after the surface became invalid
                    // is skipped rather than drawn.
                    if (surface.isValid && work) {
                        display.drawBitmap(bmp)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("=========================surface.isValid")
                    break
                }
            }

            // Only the last decoded bitmap is recycled here; earlier frames are not recycled by
            // this code.
            bmp?.recycle()
            log("=========================end")
            isRunning = false
            try {
                stream.close()
            } catch (ignore: Exception) {
            }
            // If work is still true, the loop ended by itself through the end or failure of the
            // stream, out of memory or a draw failure; after stop() no error is posted.
            if (work) {
                SystemClock.sleep(500)
                event?.let { uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) } }
            }
        }

    }

    /**
     * onSizeChange has an empty default, so implementers must provide only onStateChange.
     */
    interface Event {
        fun onStateChange(state: Int)
        fun onSizeChange(w: Int, h: Int) {}
    }

    companion object {
        const val STATE_PLAY_READY = 1
        const val STATE_PLAY_STOP = 2
        const val STATE_PLAY_ERROR = 3

        /**
         * 渲染第一帧图片
         */
        const val STATE_RENDERED_FIRST_FRAME = 4
    }

    private fun log(msg: String) {
    }
}
