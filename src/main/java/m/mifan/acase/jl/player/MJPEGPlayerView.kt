/*
 * A SurfaceView that shows an MJPEG stream through MjpegPlayer. The player draws onto this view's
 * surface holder and gets its input bytes from inStreamDelegate, which opens the URL with OkHttp.
 * setSource stores the URL and starts playback at once, and the player is released when the view
 * is detached from the window.
 */
package m.mifan.acase.jl.player

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import java.io.InputStream
import java.util.concurrent.TimeUnit
import m.mifan.mjpegplayer.mjpeg.InStreamDelegate
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

class MJPEGPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    SurfaceView(context, attrs, defStyleAttr){
    private var viewRatio = 16.0f / 9.0f
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(5, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            this.maxRequests = 1
        })
        .build()
    private val player: MjpegPlayer
    private val inStreamDelegate=object :InStreamDelegate{
        // execute() blocks until the response headers arrive and throws on network failure, so
        // this has to run off the main thread. A response without a body returns null, and later
        // reads time out after five seconds without data.
        override fun getStream(url: String): InputStream? {
            // Drop any stream still open before requesting a new one
            okHttpClient.dispatcher.cancelAll()
            Log.d("123->", "str=body?.string()")
            val request = Request.Builder().url(url).build()
            val response = okHttpClient.newCall(request).execute()
            return response.body?.byteStream()
        }

    }

    init {
        holder.setKeepScreenOn(true)
        player = MjpegPlayer(inStreamDelegate)
        player.setDisplay(holder)
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.release()
    }
    fun setEventListener(event: MjpegPlayer.Event) {
        player.event = event
    }

    fun setViewRatio(r:Float){
        viewRatio=r
        requestLayout()
    }


    fun startPlayback() {
        player.start()
    }

    /**
     * Cancelling first ends any in-flight stream before the player restarts.
     */
    fun reStartPlayBack(){
        okHttpClient.dispatcher.cancelAll()
        player.reStart()
    }

    fun stopPlayback() {
        player.stop()
    }
    fun setSource(url: String?) {
        url?.let {
            player.dataSource = it
            startPlayback()
        }
    }
}
