/*
 * Plays an MJPEG source on a SurfaceHolder's surface once start (or reStart) has been called and
 * the surface exists, in either order. Each launch queues a DisplayRunnable on one worker thread.
 * The runnable opens the stream through the delegate, retrying on failure, splits it into JPEG
 * frames with MjpegInputStream, decodes them and draws through Display at most once per 100 ms.
 * Stopping clears the runnable's work flag, which also closes its stream so that a blocked read
 * ends. State and size events other than READY are posted to the main thread.
 */
package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import m.mifan.mjpegplayer.Display

class MjpegPlayer(
    private val streamDelegate: InStreamDelegate = DefaultInStreamDelegate()
) {
    /**
     * With a single thread, a newly queued DisplayRunnable runs only after the previous one has
     * returned.
     */
    private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()
    private val display = Display()

    /**
     * 帧数据不大于该字节数时视为无效帧跳过
     */
    private val dropFrameSize = 200
    /**
     * Minimum milliseconds between drawn frames; frames that arrive sooner are read and discarded,
     * so at most about 10 frames per second are drawn.
     */
    private val dropFrameMinDuration = 100

    private val uiHandler = Handler(Looper.getMainLooper())
    var dataSource: String? = null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Set by the surface callback; start launches playback only while this is true, and otherwise
     * surfaceCreated launches it later.
     */
    var surfaceReady = false
        private set
    var event: Event? = null
    private var displayRunnable: DisplayRunnable? = null
    private var readyPlay = false//是否开启播放

    /**
     * Values for Event.onStateChange; READY is sent on the caller's thread, and the others are
     * posted through uiHandler.
     */
    companion object {
        const val STATE_PLAY_READY = 1
        const val STATE_PLAY_STOP = 2
        const val STATE_PLAY_ERROR = 3
        const val STATE_RENDERED_FIRST_FRAME = 4
    }

    @Synchronized
    fun start() {
        // READY fires before the surface check, so it is sent even when playback waits for
        // surfaceCreated.
        event?.onStateChange(STATE_PLAY_READY)
        readyPlay = true
        if (surfaceReady) {
            workThread(dataSource, surfaceHolder?.surface)
        }
    }


    @Synchronized
    fun reStart() {
        event?.onStateChange(STATE_PLAY_READY)
        readyPlay = true
        if (surfaceReady) {
            workThread(dataSource, surfaceHolder?.surface)
        }
    }

    @Synchronized
    fun stop() {
        // Clearing readyPlay keeps a later surfaceCreated from relaunching playback.
        readyPlay = false
        displayRunnable?.work = false
        log("=======player stop")
    }

    @Synchronized
    private fun stopBySurfaceDestroyed() {
        displayRunnable?.work = false
    }

    /**
     * Pending posted events are dropped first; shutdownNow interrupts the worker, so a retry sleep
     * ends early and the retry loop then sees work false.
     */
    fun release() {
        uiHandler.removeCallbacksAndMessages(null)
        stop()
        threadPool.shutdownNow()
    }

    private fun workThread(dataSource: String?, surface: Surface?) {
        // Throws when no dataSource is set or the holder has no surface.
        if (dataSource.isNullOrEmpty() || surface == null) {
            throw IllegalArgumentException("dataSource or surface is null or empty")
        }
        // The old runnable is stopped even when readyPlay is false.
        displayRunnable?.work = false
        if (readyPlay) {
            displayRunnable = DisplayRunnable(dataSource, surface)
            threadPool.execute(displayRunnable!!)
        }
    }


    fun setDisplay(holder: SurfaceHolder) {
        // Removing first keeps the callback from being registered twice when the same holder is
        // set again.
        holder.removeCallback(callback)
        holder.addCallback(callback)
        surfaceHolder = holder
    }

    private val callback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        // stop also clears readyPlay, so a recreated surface does not resume playback until start
        // is called again.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            display.releaseSurface()
            stop()
            surfaceReady = false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            // The surface goes to Display before any runnable can draw on it.
            display.setSurface(holder.surface)
            surfaceReady = true
            if (readyPlay) {
                workThread(dataSource, holder.surface)
            }
        }
    }

    inner class DisplayRunnable(private val source: String, private val surface: Surface) :
        Runnable {
        @Volatile
        var work = true
            set(value) {
                field = value
                if (!value) {
                    inStream?.release()
                }
            }

        @Volatile
        var isRunning = false
            private set

        private var inStream: MjpegInputStream? = null

        override fun run() {
            log("================")
            // After the first failure it tries up to 16 more times, one second apart (i runs from
            // 15 down to 0); stream stays null if every attempt fails.
            var inputStream = try {
                streamDelegate.getStream(source)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
                var i = 15
                var stream: InputStream? = null
                while (i >= 0) {
                    i--
                    if (!work) {
                        break
                    }
                    try {
                        Thread.sleep(1000L)
                        log("================ stream retry $i")
                        stream = streamDelegate.getStream(source)
                        if (stream != null) {
                            break
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                stream
            }
            // If every attempt fails, run ends with STATE_PLAY_ERROR unless stop() ended it.
            if (inputStream == null) {
                log("================ stream ==null")
                if (work) {
                    event?.let {
                        uiHandler.post {
                            it.onStateChange(STATE_PLAY_ERROR)
                        }
                    }
                }
                return
            }
            inputStream = BufferedInputStream(inputStream)
            inStream = MjpegInputStream(inputStream)
            var firstFrame = true
            var notifySize = true
            var bitmap: Bitmap? = null
            var jumpFramesCount = 0
            var lastDraw = 0L
            var frame: ByteArray? = null
            isRunning = true
            // jumpFramesCount counts consecutive missing frames or frames of at most 200 bytes;
            // the 16th in a row ends the loop. At end of stream getFrame returns an empty array,
            // so a closed source ends playback after 16 reads.
            while (work) {
                try {
                    frame = inStream?.getFrame()
                } catch (ignore: Exception) {
                    // A failed read gives no frame, so it counts as a skip.
                    frame = null
                    if (!work)
                        ignore.printStackTrace()
                }
                if (frame == null || frame.size <= dropFrameSize) {
                    log("================跳过帧")
                    jumpFramesCount++
                    if (jumpFramesCount > 15) {
                        log("=========================end  jumpFramesCount=${jumpFramesCount}")
                        break
                    }
                    continue
                }
                // lastDraw is set by each drawn frame.
                if (System.currentTimeMillis() - lastDraw < dropFrameMinDuration) {
                    log("================放弃显示当前帧")
                    jumpFramesCount = 0
                    continue
                }
                jumpFramesCount = 0
                // The first-frame event is posted before decoding, so it fires even if this frame
                // fails to decode.
                if (firstFrame) {
                    event?.let { listener ->
                        uiHandler.post {
                            listener.onStateChange(STATE_RENDERED_FIRST_FRAME)
                        }
                    }
                    firstFrame = false
                }
                if (!work)
                    break
                // After a decode exception the previous bitmap is kept and drawn again; an
                // OutOfMemoryError ends playback.
                bitmap = try {
                    BitmapFactory.decodeStream(BufferedInputStream(ByteArrayInputStream(frame)))
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    log("=========================OutOfMemoryError")
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("================图片解析异常")
                    // keep showing the previous frame
                    bitmap
                }
                // A null result from decodeStream skips the frame.
                if (bitmap == null || bitmap.isRecycled) {
                    continue
                }
                // The size is reported only once, from the first decoded bitmap.
                if (notifySize) {
                    val w = bitmap.width
                    val h = bitmap.height
                    event?.let { listener ->
                        uiHandler.post {
                            listener.onSizeChange(w, h)
                        }
                    }
                    notifySize = false
                }
                try {
                    // Any exception from the native draw ends playback.
                    if (surface.isValid && work) {
                        display.drawBitmap(bitmap)
                        lastDraw = System.currentTimeMillis()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("=========================surface.isValid")
                    break
                }
            }
            bitmap?.recycle()
            log("=========================end")
            isRunning = false
            inStream?.release()
            // work still true means the loop ended by itself (skips, OutOfMemoryError, draw
            // failure), so an error is posted after 500 ms; after stop() work is false and the
            // runnable ends without an event.
            if (work) {
                SystemClock.sleep(500)
                event?.let {
                    uiHandler.post {
                        it.onStateChange(STATE_PLAY_ERROR)
                    }
                }
            }
        }
    }

    private fun log(msg: String) {

    }

    /**
     * onSizeChange has an empty default, so a listener needs to implement only onStateChange.
     */
    interface Event {
        fun onStateChange(state: Int)
        fun onSizeChange(w: Int, h: Int) {}
    }
}
