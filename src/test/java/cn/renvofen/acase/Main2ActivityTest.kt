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

    @After
    fun tearDown() = cam.stop()

    @Test
    fun tappingTheButtonPlaysTheDebugStream() {
        cam = JlCameraStandIn("127.0.0.32", tmp.newFolder()).ports(0, 8192, 0).also { it.start() }
        System.setProperty("acase.debug.stream", "127.0.0.32:8192")
        val activity = Robolectric.buildActivity(Main2Activity::class.java).setup().get()
        val player = activity.findViewById<MJPEGPlayerView>(R.id.viewPlayerContainer)!!
        val states = CopyOnWriteArrayList<Int>()
        player.setEventListener(object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) {
                states.add(state)
            }
        })
        activity.findViewById<View>(R.id.viewButtonShutter)!!.performClick()
        // Robolectric's SurfaceView holder has no Surface: hand the player's callback one that has.
        val surface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        shadowOf(player).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        waitFor("the debug stream's first frame") { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states && cam.liveClientCount() > 0 }
    }
}
