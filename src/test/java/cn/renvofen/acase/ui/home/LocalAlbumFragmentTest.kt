/*
 * Registers MediaStoreStandIn as the "media" provider and writes three one-colour JPEGs and two
 * MJPEG AVIs into the album directory, scanning each. It then hosts LocalAlbumFragment in a bare
 * AppCompatActivity. Page 0 of the fragment's pager lists photos and page 1 lists videos. The
 * helpers find each page fragment by the tag FragmentPagerAdapter gives it, read the file names of
 * the non-group rows, and fetch a row's view once it is laid out. Lists load off the main thread,
 * so reads go through waitUntil, which advances the main looper clock between polls.
 */
package cn.renvofen.acase.ui.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.album.GroupAdapter
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.preview.VideoPlayerActivity
import m.mifan.player.PlayerView
import mediastore.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalAlbumFragmentTest {
    private lateinit var media: MediaStoreStandIn
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: LocalAlbumFragment
    /**
     * A getter, so each use asks MediaStorage again instead of keeping one directory.
     */
    private val dir get() = MediaStorage.getMediaDirectory()

    @Before
    fun setUp() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        dir.mkdirs()
        // Ids follow the order of scanning: p1 = 1, p2 = 2, p3 = 3, v1 = 4, v2 = 5.
        put("p1.jpg", 100, jpeg(Color.RED))
        put("p2.jpg", 300, jpeg(Color.GREEN))
        put("p3.jpg", 200, jpeg(Color.BLUE))
        // One red frame and nine blue ones make ten frames at one per second, which is where the
        // player's 00:10 duration comes from.
        put("v1.avi", 100, mjpegAvi(Color.RED, *IntArray(9) { Color.BLUE }))
        // Its first frame is green, which is what the thumbnail test looks for.
        put("v2.avi", 200, mjpegAvi(Color.GREEN, Color.BLUE))
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = LocalAlbumFragment()
        // commitNow adds the fragment synchronously, so its view exists when setUp returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun put(name: String, age: Long, bytes: ByteArray) {
        File(dir, name).writeBytes(bytes)
        // The second argument is a fixed base plus age, so a larger age sorts newer. The expected
        // listing is therefore p2 (300), p3 (200), p1 (100).
        media.scan(File(dir, name), 1_699_960_000 + age)
    }

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // runCatching turns an exception from the condition into false, so polling goes on. One
        // example is !! hitting a page fragment that is not there yet.
        while (!runCatching(cond).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the looper clock forward 50 ms, so delayed posts run as well; the
            // sleep gives background loaders time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun recycler(page: Int): RecyclerView {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so 0
        // is the photo page and 1 the video page.
        val f = fragment.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$page")!!
        return f.requireView().findViewById(R.id.viewRecyclerView)!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(page: Int): List<String> {
        val a = recycler(page).adapter as GroupAdapter<MediaItem, *>
        // Group header rows are skipped, so the result holds only file names, in display order.
        return (0 until a.itemCount).filterNot { a.isGroup(it) }.map { File(a.getItem(it)!!.getMediaItemPath()).name }
    }

    @Suppress("UNCHECKED_CAST")
    private fun cell(page: Int, name: String): View {
        val r = recycler(page)
        val a = r.adapter as GroupAdapter<MediaItem, *>
        val pos = (0 until a.itemCount).first { !a.isGroup(it) && a.getItem(it)!!.getMediaItemPath().endsWith(name) }
        // Waits until the row has a view holder at that position, so the returned view is the
        // bound one on screen.
        waitUntil { r.findViewHolderForAdapterPosition(pos) != null }
        return r.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun photos(): List<String> {
        waitUntil { rows(0).isNotEmpty() }
        return rows(0)
    }

    private fun videos(): List<String> {
        fragment.requireView().findViewById<View>(R.id.viewSwitchDir)!!.performClick()
        waitUntil { rows(1).isNotEmpty() }
        return rows(1)
    }

    /**
     * Ids follow the scan order in setUp, so uri("images", 2) is p2.jpg.
     */
    private fun uri(kind: String, id: Int) = Uri.parse("content://media/external/$kind/media/$id")

    @Test
    fun bothPagesListTheAlbumFolderNewestFirst() {
        assertEquals(listOf("p2.jpg", "p3.jpg", "p1.jpg"), photos())
        assertEquals(listOf("v2.avi", "v1.avi"), videos())
    }

    @Test
    fun shareHandsTheSystemTheSelectedItemsUris() {
        photos()
        // The long press starts selection with p2, and the plain click that follows adds p1 to it.
        cell(0, "p2.jpg").performLongClick()
        cell(0, "p1.jpg").performClick()
        fragment.requireView().findViewById<View>(R.id.viewToolbarShare)!!.performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("image/*", sent.type)
        // Compared as a set because the order within EXTRA_STREAM is not asserted.
        assertEquals(setOf(uri("images", 2), uri("images", 1)), sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet())
    }

    @Test
    fun deleteRemovesTheSelectedFiles() {
        photos()
        cell(0, "p3.jpg").performLongClick()
        fragment.requireView().findViewById<View>(R.id.viewToolbarDelete)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Android 11+: the system asks the user; the user allows it.
        val request = shadowOf(activity).lastIntentSenderRequest
        // Approves the pending delete in the provider, then reports RESULT_OK for the captured
        // request code as the system dialog would.
        media.approveDeleteRequest()
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        // The list reloads asynchronously, so the check waits for the count to drop from three to
        // two.
        waitUntil { rows(0).size == 2 }
        assertEquals(listOf("p2.jpg", "p1.jpg"), rows(0))
        assertFalse(File(dir, "p3.jpg").exists())
        assertTrue(File(dir, "p1.jpg").exists() && File(dir, "p2.jpg").exists())
    }

    @Test
    fun tappingAPhotoOpensThePreviewOnIt() {
        photos()
        cell(0, "p3.jpg").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = fragment.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0")!!
        val preview = page.childFragmentManager.findFragmentByTag("preview")!!
        // The preview pager's current index is looked up in rows(0); p3 sits at index 1 in p2, p3,
        // p1.
        assertEquals("p3.jpg", rows(0)[preview.requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.currentItem])
    }

    @Test
    fun tappingAVideoPlaysItWithPauseAndSeek() {
        videos()
        cell(1, "v1.avi").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup().get()
        val view = player.findViewById<PlayerView>(R.id.viewPlayer)!!
        val position = player.findViewById<TextView>(R.id.positionTextView)!!
        shadowOf(Looper.getMainLooper()).idle()
        view.performClick() // shows the controls
        // 3.5 seconds of looper time show as 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.pauseButton)!!.visibility)
        assertEquals("00:03", position.text.toString())
        assertEquals("00:10", player.findViewById<TextView>(R.id.durationTextView)!!.text.toString())
        assertEquals(View.GONE, player.findViewById<View>(R.id.viewError)!!.visibility)

        player.findViewById<View>(R.id.pauseButton)!!.performClick()
        // Hiding and showing the controls after the pause restarts their timer; the two idle
        // seconds below find the position still held at 00:03.
        view.performClick(); view.performClick() // hide and show again: the timer restarts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("00:03", position.text.toString())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playButton)!!.visibility)

        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)!!
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        // A progress of 70 lands at 00:07 of the ten-second clip once tracking stops and a second
        // of looper time passes.
        listener.onProgressChanged(seekBar, 70, true)
        listener.onStopTrackingTouch(seekBar)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:07", position.text.toString())
    }

    @Test
    fun anAvisThumbnailIsItsFirstFrame() {
        videos()
        val cover = cell(1, "v2.avi").findViewById<ImageView>(R.id.viewCover)!!
        waitUntil { cover.drawable is BitmapDrawable }
        val bitmap = (cover.drawable as BitmapDrawable).bitmap
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        // JPEG is lossy, so the centre pixel is checked against margins rather than for an exact
        // green.
        assertTrue("green expected, got ${Integer.toHexString(pixel)}", Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60)
    }

    @Test
    fun anEmptyDirectoryListsTheMediaOfEveryFolder() {
        // Built directly on the activity, apart from the fragment, so the repository is checked on
        // its own.
        val repository = cn.renvofen.acase.ui.album.MediaRepository(activity)
        // An empty directory argument returns files from every folder, in the same newest-first
        // order as the photo page.
        assertEquals(listOf("p2.jpg", "p3.jpg", "p1.jpg"), repository.getImages("").map { it.name })
        assertEquals(listOf("v2.avi", "v1.avi"), repository.getVideos("").map { it.name })
        // getAllMedia is compared as a set because its order is not asserted.
        assertEquals(setOf("p1.jpg", "p2.jpg", "p3.jpg", "v1.avi", "v2.avi"), repository.getAllMedia("").map { it.name }.toSet())
    }

    @Test
    fun aTapRightAfterTheListChangedIsIgnored() {
        photos()
        val p1 = cell(0, "p1.jpg")
        val a = recycler(0).adapter as cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter<*>
        // Removes p3 from the adapter by path while p1's old view stays attached and not yet
        // rebound.
        a.removeItem(listOf(a.itemList.first { it.getMediaItemPath().endsWith("p3.jpg") }.getMediaItemPath()))
        p1.performClick() // before the next layout pass, so the row has no adapter position
        shadowOf(Looper.getMainLooper()).idle()
        // Only the removal shows afterwards: the rows read p2, p1.
        assertEquals(listOf("p2.jpg", "p1.jpg"), rows(0))
    }

    @Test
    fun loadingThePageAgainReplacesItsList() {
        photos()
        val page = fragment.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0")
            as cn.renvofen.caeuicore.album.page.fragment.AlbumPageFragment
        val a = recycler(0).adapter as cn.renvofen.caeuicore.album.page.adapter.GroupAlbumAdapter<*>
        // Feeds the page its own current list again, as a repeated load would.
        page.onLoadAlbumCallback(a.itemList, 0)
        waitUntil { recycler(0).findViewHolderForAdapterPosition(a.itemCount - 1) != null }
        assertEquals(listOf("p2.jpg", "p3.jpg", "p1.jpg"), rows(0))
        // childCount equal to itemCount, group rows included, means the reload left no duplicate
        // or stale row views.
        assertEquals(a.itemCount, recycler(0).childCount)
    }

    @Test
    fun aPausedVideoStaysPausedWhenItsSurfaceComesBack() {
        videos()
        cell(1, "v1.avi").performClick()
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val view = player.findViewById<PlayerView>(R.id.viewPlayer)!!
        val position = player.findViewById<TextView>(R.id.positionTextView)!!
        shadowOf(Looper.getMainLooper()).idle()
        view.performClick() // shows the controls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // Pausing after 2.5 seconds of looper time holds the position at 00:02.
        player.findViewById<View>(R.id.pauseButton)!!.performClick()
        // The app goes to the background and comes back: the surface is destroyed and made again.
        val surface = player.findViewById<android.view.SurfaceView>(R.id.surfaceView)!!
        val callbacks = shadowOf(surface).fakeSurfaceHolder.callbacks.toList()
        // Every callback registered on the holder sees the surface destroyed first and created
        // again after.
        callbacks.forEach { it.surfaceDestroyed(surface.holder) }
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two more seconds pass, yet the clock stays at 00:02 and the play button is still shown,
        // so the new surface did not restart playback.
        assertEquals("00:02", position.text.toString())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playButton)!!.visibility)
    }
}

/** A baseline JPEG of one colour (needs @GraphicsMode(NATIVE)). */
fun jpeg(color: Int): ByteArray = java.io.ByteArrayOutputStream().also {
    // A 16×16 ARGB bitmap filled with one colour, compressed at quality 90 into the stream.
    android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/** An MJPEG AVI as the camera records it: RIFF/hdrl/avih header (one frame per second), then one JPEG per colour in movi. */
fun mjpegAvi(vararg colors: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    // Writes a 32-bit value lowest byte first: 68 becomes the bytes 44 00 00 00 in hex.
    fun le(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    // The RIFF size is left at 0. The hdrl LIST size of 68 is 4 for "hdrl", plus 8 for the avih
    // chunk header, plus its 56 bytes.
    out.write("RIFF".toByteArray()); le(0); out.write("AVI LIST".toByteArray()); le(68)
    // The 56-byte avih body is 4 bytes of microseconds per frame (1,000,000, one second), 12 zero
    // bytes, 4 bytes of frame count and 36 more zero bytes: 4 + 12 + 4 + 36 = 56.
    out.write("hdrlavih".toByteArray()); le(56); le(1_000_000); out.write(ByteArray(12)); le(colors.size); out.write(ByteArray(36))
    out.write("LIST".toByteArray()); le(0); out.write("movi".toByteArray())
    // Each colour becomes one "00dc" chunk holding its length and the JPEG bytes, so v1 gets ten
    // chunks and v2 two.
    colors.forEach { val f = jpeg(it); out.write("00dc".toByteArray()); le(f.size); out.write(f) }
    return out.toByteArray()
}
