/*
 * Plays a single video whose path arrives as the "path" extra that open sets. onCreate passes that
 * path to the PlayerView, and onDestroy releases the same view.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import cn.renvofen.caeuicore.R
import m.mifan.player.PlayerView

class VideoPlayerActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun open(context: Context, path: String) {
            context.startActivity(Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra("path", path)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_video_player)
        // The close button only finishes the activity; releasing the player is left to onDestroy.
        findViewById<ImageView>(R.id.viewClose)!!.setOnClickListener { finish() }

        // A missing extra becomes an empty string, and then the player is given no data source.
        val path = intent?.getStringExtra("path") ?: ""
        if (path.isNotEmpty()) {
            findViewById<PlayerView>(R.id.viewPlayer)!!.setDataSource(path)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released whenever the activity is destroyed, including after the close
        // button calls finish.
        findViewById<PlayerView>(R.id.viewPlayer)!!.release()
    }
}
