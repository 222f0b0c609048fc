package m.mifan.mjpegplayer.mjpeg

import android.graphics.SurfaceTexture
import cn.renvofen.acase.waitFor
import android.view.Surface
import android.view.SurfaceHolder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Proxy
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleMjpegPlayerTest {
    private val callbacks = CopyOnWriteArrayList<SurfaceHolder.Callback>()
    private val surface = Surface(SurfaceTexture(0))
    private val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, args ->
        when (m.name) {
            "getSurface" -> surface
            "addCallback" -> callbacks.add(args[0] as SurfaceHolder.Callback)
            else -> null
        }
    } as SurfaceHolder
    private val states = CopyOnWriteArrayList<Int>()
    private var created: SimpleMjpegPlayer? = null

    @After
    fun tearDown() {
        created?.release()
    }

    private fun player(stream: InputStream) = SimpleMjpegPlayer(object : InStreamDelegate {
        override fun getStream(url: String) = stream
    }).apply {
        created = this
        dataSource = "http://camera/live"
        event = object : SimpleMjpegPlayer.Event {
            override fun onStateChange(state: Int) {
                states.add(state)
            }
        }
        setDisplay(holder)
    }

    @Test
    fun aSurfaceMadeBeforeTheSourceIsSetWaitsForStart() {
        SimpleMjpegPlayer().setDisplay(holder)
        callbacks.forEach { it.surfaceCreated(holder) }
    }

    @Test
    fun theEndOfTheStreamEndsPlaybackWithAnErrorAndClosesIt() {
        val stream = Frames(3)
        player(stream).start()
        callbacks.forEach { it.surfaceCreated(holder) }
        waitFor("STATE_PLAY_ERROR") { SimpleMjpegPlayer.STATE_PLAY_ERROR in states }
        assertTrue(stream.closed)
    }

    @Test
    fun aReadThatFailsEndsPlaybackWithAnError() {
        player(Frames(3, fail = true)).start()
        callbacks.forEach { it.surfaceCreated(holder) }
        waitFor("STATE_PLAY_ERROR") { SimpleMjpegPlayer.STATE_PLAY_ERROR in states }
    }

    @Test
    fun stopClosesTheStreamAndEndsAReadThatWaitsForData() {
        val stream = Frames(1, block = true)
        val player = player(stream)
        player.start()
        callbacks.forEach { it.surfaceCreated(holder) }
        waitFor("a read waiting for data") { stream.waiting }
        player.stop()
        waitFor("the stream closed") { stream.closed && !stream.waiting }
    }

    /** An MJPEG stream of [count] frames; then it ends, fails ([fail]) or waits for data until closed ([block]). */
    private class Frames(count: Int, private val fail: Boolean = false, private val block: Boolean = false) : InputStream() {
        private val data = ByteArrayOutputStream().apply {
            repeat(count) { write("--b\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()); write(jpeg(it)); write("\r\n".toByteArray()) }
        }.toByteArray()
        private var next = 0
        @Volatile
        var closed = false
        @Volatile
        var waiting = false

        override fun read(): Int {
            if (next < data.size) return data[next++].toInt() and 0xff
            if (closed || fail) throw IOException("connection reset")
            if (!block) return -1
            waiting = true
            while (!closed) Thread.sleep(20)
            waiting = false
            throw IOException("socket closed")
        }

        override fun close() {
            closed = true
        }

        private fun jpeg(i: Int): ByteArray {
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            val random = Random(i.toLong())
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, random.nextInt())
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}
