/*
 * Builds MainActivity for each test with only the camera host property set. It then follows two
 * home actions: the user-guide button to UserGuideActivity and its pager, and the About tab to the
 * version text and the clear-cache toast.
 */
package cn.renvofen.acase.ui.home

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.acase.MainActivity
import cn.renvofen.acase.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", "127.0.9.1")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun userGuideShowsTheThreeGuidePictures() {
        main.findViewById<View>(R.id.viewActionUserGuide)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(UserGuideActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent, so the guide activity is built from that
        // intent by hand to inspect its pager.
        val guide = Robolectric.buildActivity(UserGuideActivity::class.java, intent).setup().get()
        val pages = guide.findViewById<ViewPager2>(R.id.viewImageContainer)!!
        assertEquals(3, pages.adapter!!.itemCount)
    }

    @Test
    fun aboutShowsTheVersionAndClearCacheToasts() {
        main.findViewById<BottomNavigationView>(R.id.viewBottomNav)!!.selectedItemId = R.id.aboutFragment
        // Lets the fragment change from the navigation run, so viewVersion exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1.0.4_2110161142", main.findViewById<TextView>(R.id.viewVersion)!!.text.toString())
        main.findViewById<View>(R.id.viewActionClearCache)!!.performClick()
        // The toast is read right after the click with no idling, so it must be shown within the
        // click itself.
        assertEquals(main.getString(R.string.success_clean_cache), ShadowToast.getTextOfLatestToast())
    }
}
