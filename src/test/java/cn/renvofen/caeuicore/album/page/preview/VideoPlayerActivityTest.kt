/*
 * Starts VideoPlayerActivity with a "path" extra naming a file that does not exist, and checks
 * that the player shows its error overlay instead of playing.
 */
package cn.renvofen.caeuicore.album.page.preview

import android.content.Intent
import android.os.Looper
import android.view.View
import cn.renvofen.caeuicore.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @Test
    fun aVideoThatIsGoneShowsTheErrorOverlay() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("path", "/sdcard/DCIM/HuntingCameraPro/gone.avi")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // Idling first runs the work posted during setup, so viewError is read only after the
        // player has tried the missing file.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewError)!!.visibility)
    }
}
