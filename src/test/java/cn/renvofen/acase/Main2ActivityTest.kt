/*
 * Plays MJPEG streams on Main2Activity, whose source address comes from the acase.debug.stream
 * system property, and judges each case by the MjpegPlayer states the player reports. play() sets
 * the property, builds the activity, registers a listener, taps the shutter button and only then
 * hands the player a surface. Tests poll the collected states either by looper time with waitFor
 * or by real time with waitInRealTime.
 */
package cn.renvofen.acase

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import jlcamera.JlCameraStandIn
import m.mifan.acase.jl.player.MJPEGPlayerView
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cam: JlCameraStandIn

    /**
     * Each test assigns cam on its first line, so this stop has an object even when the test fails
     * later.
     */
    @After
    fun tearDown() = cam.stop()

    @Test
    fun tappingTheButtonPlaysTheDebugStream() {
        cam = JlCameraStandIn("127.0.0.32", tmp.newFolder()).ports(0, 8192, 0).also { it.start() }
        val states = play("127.0.0.32:8192")
        // Requiring liveClientCount() above 0 as well ties the first frame to a connection on
        // cam's port 8192.
        waitFor("the debug stream's first frame") { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states && cam.liveClientCount() > 0 }
    }

    @Test
    fun aSurfaceReadyBeforeTheTapWaitsForTheTap() {
        cam = JlCameraStandIn("127.0.0.32", tmp.newFolder()).ports(0, 8192, 0).also { it.start() }
        System.setProperty("acase.debug.stream", "127.0.0.32:8192")
        val activity = Robolectric.buildActivity(Main2Activity::class.java).setup().get()
        val player = activity.findViewById<MJPEGPlayerView>(R.id.viewPlayerContainer)!!
        // The surface comes with the screen, before any tap has given the player its source.
        shadowOf(player).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surfaceHolder()) }
        // Runs what the surface callback posted, then gives the player's worker half a second of
        // real time in which it would connect if it were going to.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(500)
        org.junit.Assert.assertEquals(0, cam.liveClientCount())
    }

    @Test
    fun aStreamThatDropsDuringPlaybackEndsInAnError() {
        // Here cam is never started; the stream comes from the test's own socket below.
        cam = JlCameraStandIn("127.0.0.32", tmp.newFolder()).ports(0, 0, 0)
        // Serves a few frames, then the connection is reset, as when the network drops.
        val server = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.32"))
        kotlin.concurrent.thread(isDaemon = true) {
            server.use {
                it.accept().use { s ->
                    val out = s.getOutputStream()
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=b\r\nConnection: close\r\n\r\n".toByteArray())
                    repeat(5) { i ->
                        out.write("--b\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + jpegFrame(i) + "\r\n".toByteArray())
                        out.flush()
                        Thread.sleep(200)
                    }
                    // Linger on with a zero timeout makes the close at the end of use send a TCP
                    // reset, so the player sees the stream break after about a second of frames (5
                    // × 200 ms) instead of ending cleanly.
                    s.setSoLinger(true, 0)
                }
            }
        }
        val states = play("127.0.0.32:${server.localPort}")
        waitFor("the first frame") { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states }
        // The first frame is awaited by looper time; the error gets up to 10 s of real time.
        waitInRealTime(10_000) { MjpegPlayer.STATE_PLAY_ERROR in states }
    }

    @Test
    fun aStreamThatCannotBeReachedEndsInAnError() {
        cam = JlCameraStandIn("127.0.0.32", tmp.newFolder()).ports(0, 0, 0)
        // Binding and closing at once yields a port on that host with nothing listening, so each
        // connect attempt is refused.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.32")).use { it.localPort }
        val states = play("127.0.0.32:$closedPort")
        // The player tries 17 times, one second apart.
        waitInRealTime(30_000) { MjpegPlayer.STATE_PLAY_ERROR in states }
    }

    /** Starts the debug screen on [stream], taps the button and gives the player its surface; gives the player's states. */
    private fun play(stream: String): MutableList<Int> {
        System.setProperty("acase.debug.stream", stream)
        val activity = Robolectric.buildActivity(Main2Activity::class.java).setup().get()
        val player = activity.findViewById<MJPEGPlayerView>(R.id.viewPlayerContainer)!!
        // The waits run `in` over this list while the listener may be adding states; a
        // CopyOnWriteArrayList lets both happen at once without a ConcurrentModificationException.
        val states = CopyOnWriteArrayList<Int>()
        player.setEventListener(object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) {
                states.add(state)
            }
        })
        activity.findViewById<View>(R.id.viewButtonShutter)!!.performClick()
        // The surface arrives after the tap, the reverse of
        // aSurfaceReadyBeforeTheTapWaitsForTheTap; toList() copies the callbacks so the loop does
        // not iterate the holder's own list.
        shadowOf(player).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surfaceHolder()) }
        return states
    }

    /** Robolectric's SurfaceView holder has no Surface: one that has, for the player's callback. */
    private fun surfaceHolder(): SurfaceHolder {
        val surface = Surface(SurfaceTexture(0))
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
    }

    /** A JPEG of noise, different for each [i]. */
    private fun jpegFrame(i: Int): ByteArray {
        val image = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // Seeding Random with i makes each frame's noise fixed for a given i and different across
        // values of i, over 64 × 48 = 3072 pixels.
        val random = java.util.Random(i.toLong())
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, random.nextInt())
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Runs the main looper until [condition] holds, for up to [ms] of real time (the player's worker sleeps in real time). */
    private fun waitInRealTime(ms: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Checked once more after the loop, so running out of time fails the test while the
        // condition is still false.
        org.junit.Assert.assertTrue(condition())
    }
}
