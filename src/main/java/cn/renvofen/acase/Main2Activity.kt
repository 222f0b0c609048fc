/*
 * A screen whose shutter button points the MJPEG player at an HTTP stream; host and port come from
 * a system property, or a fixed default if unset.
 */
package cn.renvofen.acase

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import m.mifan.acase.jl.player.MJPEGPlayerView

class Main2Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        findViewById<Button>(R.id.viewButtonShutter)!!.setOnClickListener {
            findViewById<MJPEGPlayerView>(R.id.viewPlayerContainer)!!.setSource("http://" + System.getProperty("acase.debug.stream", "192.168.1.254:8192"))
        }
    }
}
