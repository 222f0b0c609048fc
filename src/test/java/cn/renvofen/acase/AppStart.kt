package cn.renvofen.acase

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.nio.file.Files
import java.time.Duration
import jlcamera.JlCameraStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user does, under Robolectric, with the stand-in camera running:
 * `mvn -q test -Dtest=AppStart -Dstart.png=target/start.png`. Prints the activity and fragment shown
 * after the splash and saves a PNG of that screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val host = System.getProperty("acase.camera.host") ?: "127.0.9.1"
        System.setProperty("acase.camera.host", host)
        val cam = JlCameraStandIn(host, Files.createTempDirectory("camera").toFile()).also { it.start() }
        try {
            val main = startApp()
            println("Activity: ${main.javaClass.name}")
            println("Fragment: ${main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer)?.javaClass?.name}")
            val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
            savePng(main.window.decorView, png)
            println("Screen: $png")
        } finally {
            cam.stop()
        }
    }
}

/**
 * Starts the launcher activity from the package's launcher intent, lets the splash run its 2 s and
 * starts the activity it opens.
 */
fun startApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        .setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val next = shadowOf(launcher).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

fun savePng(view: View, png: File) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    png.parentFile?.mkdirs()
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
