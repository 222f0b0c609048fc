/*
 * Runs CameraAlbumActivity under Robolectric against a JlCameraStandIn on HOST that holds 32
 * photos and 3 videos. The JL case is connected, and the camera's work mode is noted, before the
 * activity opens. Helpers reach into the resumed AlbumPageFragment inside CameraAlbumFragment to
 * get its RecyclerView and RemoteAlbumPageAdapter, turn media indexes into laid-out cells, and map
 * each MediaItem to its file on the camera and its local download path. Tests tap and long-press
 * cells and toolbar buttons, then poll with waitFor until the camera's files and requests agree
 * with the adapter's list. downloadTitles records the download dialog's title changes so progress
 * can be checked.
 */
package cn.renvofen.acase.ui.camera.album

import cn.renvofen.acase.waitFor
import android.content.DialogInterface
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.MediaStorage
import cn.renvofen.caeuicore.album.page.adapter.RemoteAlbumPageAdapter
import cn.renvofen.caeuicore.album.page.fragment.AlbumPageFragment
import jlcamera.JlCameraStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

private const val HOST = "127.0.0.6"

@RunWith(RobolectricTestRunner::class)
class CameraAlbumActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cam: JlCameraStandIn
    private lateinit var controller: ActivityController<CameraAlbumActivity>
    private val activity get() = controller.get()
    private lateinit var entryMode: String

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", HOST)
        cam = JlCameraStandIn(HOST, tmp.newFolder()).also { it.start() }
        // Two full device pages of photos (the app's page 0 is the newest 16) and three videos.
        cam.fillSamples(32, 3)
        CaseManager.setCaseInstance(Chip.Jl)
        runBlocking { CaseManager.activeCase.connectTo() }
        // Read before the activity opens, since the back test expects this mode to be set again on
        // leaving.
        entryMode = cam.workMode()
        controller = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup()
        // Tests start only once the first page has arrived in the adapter.
        waitFor("first page") { adapter().itemList.isNotEmpty() }
    }

    @After
    fun tearDown() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        CaseManager.setCaseInstance(Chip.None)
        cam.stop()
    }

    /** The shown page of the album pager: the photo page. */
    private fun page() = activity.supportFragmentManager.fragments.first { it is CameraAlbumFragment }
        .childFragmentManager.fragments.first { it is AlbumPageFragment && it.isResumed }

    private fun recycler() = page().requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)!!
    private fun adapter() = recycler().adapter as RemoteAlbumPageAdapter

    /** The cell of the n-th media item (headers left out). */
    private fun cell(n: Int): View {
        // Keeps the adapter positions of media items only. For example, with one header at
        // position 0, n = 0 maps to position 1.
        val position = (0 until adapter().itemCount).filter { !adapter().isGroup(it) }[n]
        // Scrolling and then idling lays the row out so a view holder exists for it; without that,
        // the !! below would fail.
        recycler().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return recycler().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The camera file id is the part of the item path after Download=, leading slash included.
     */
    private fun fid(item: MediaItem) = item.getMediaItemPath().substringAfter("Download=")
    /**
     * Resolves the id inside the camera's media directory once the leading slash is dropped.
     */
    private fun cameraFile(item: MediaItem) = File(cam.mediaDir(), fid(item).trimStart('/'))
    private fun localFile(item: MediaItem) = File(MediaStorage.getPath(item.getMediaItemFileName()))

    /** Every title the download dialog shows, in order. */
    private fun downloadTitles(): List<String> {
        val titles = mutableListOf<String>()
        waitFor("download dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val id = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        // Only titles set after this watcher is attached are recorded, and the returned list keeps
        // filling as the download goes on.
        dialog.findViewById<TextView>(id)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                titles.add(s.toString())
            }
        })
        return titles
    }

    @Test
    fun firstPageShowsNewest16WithThumbnailsAndScrollingLoadsTheRest() {
        // Ordered oldest first by modification time, with the name breaking ties, so takeLast(16)
        // reversed gives the newest 16, newest first.
        val photos = cam.mediaDir().listFiles()!!.filter { it.name.endsWith(".jpg") }.sortedWith(compareBy({ it.lastModified() }, { it.name }))
        val first = adapter().itemList.map { fid(it).trimStart('/') }
        assertEquals(photos.takeLast(16).map { it.name }.reversed(), first)
        // Every cell on screen asks the camera for its thumbnail.
        val shown = (0 until recycler().childCount).map { recycler().getChildAdapterPosition(recycler().getChildAt(it)) }
            .mapNotNull { adapter().getItem(it) }
        // At least four cells must be on screen for the thumbnail check to mean anything.
        assertTrue(shown.size >= 4)
        waitFor("thumbnails") { shown.all { "Storage?GetFileThumb=${fid(it)}" in cam.requests() } }
        // Scrolling to the 16th media item, the last one on page 0, is what the test expects to
        // pull in the second page.
        cell(15)
        waitFor("second page") { adapter().itemList.size == 32 }
        assertEquals(photos.map { it.name }.reversed(), adapter().itemList.map { fid(it).trimStart('/') })
    }

    @Test
    fun deletingTwoSelectedPhotosRemovesThemFromCameraAndList() {
        val gone = adapter().itemList.take(2)
        // A long press starts a selection with the first cell, and plain clicks then add to it.
        cell(0).performLongClick()
        cell(1).performClick()
        activity.findViewById<View>(cn.renvofen.acase.R.id.viewToolbarDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 32 photos less the two deleted leaves 30.
        waitFor("deleted") { cam.photoCount() == 30 && adapter().itemList.none { it in gone } }
        assertTrue(gone.none { cameraFile(it).exists() })
    }

    @Test
    fun downloadingThreeSelectedFilesSavesMarksAndCountsThem() {
        val items = adapter().itemList.take(3)
        cell(0).performLongClick()
        cell(1).performClick()
        cell(2).performClick()
        activity.findViewById<View>(cn.renvofen.acase.R.id.viewToolbarDownload)!!.performClick()
        val titles = downloadTitles()
        waitFor("complete") { titles.lastOrNull() == "Download complete" }
        items.forEach { assertArrayEquals(cameraFile(it).readBytes(), localFile(it).readBytes()) }
        // The title counts each file as it starts, then ends with the completion text.
        assertEquals(listOf("Downloading:1/3", "Downloading:2/3", "Downloading:3/3", "Download complete"), titles)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("marked downloaded") { (0..2).all { cell(it).findViewById<View>(R.id.viewDownloadedIcon)!!.visibility == View.VISIBLE } }
    }

    @Test
    fun previewOfDownloadedPhotoSaysItIsDownloaded() {
        val item = adapter().itemList[0]
        // Puts a copy of the photo at its local path first, so the preview finds it already
        // downloaded.
        localFile(item).apply { parentFile!!.mkdirs() }.writeBytes(cameraFile(item).readBytes())
        cell(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = page().childFragmentManager.findFragmentByTag("preview") as DialogFragment
        // Cleared so that only requests made by the download tap are checked.
        cam.clearRequests()
        preview.requireView().findViewById<View>(R.id.menuDownload)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
        assertFalse(cam.requests().any { it.startsWith("Storage?Download=") })
    }

    @Test
    fun previewShowsTappedPhotoAndDownloadsIt() {
        val item = adapter().itemList[2]
        cell(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = page().childFragmentManager.findFragmentByTag("preview") as DialogFragment
        // The preview pager opens on the index of the tapped item.
        assertEquals(2, preview.requireView().findViewById<ViewPager2>(R.id.viewPager2)!!.currentItem)
        waitFor("full image") { "Storage?Download=${fid(item)}" in cam.requests() }
        preview.requireView().findViewById<View>(R.id.menuDownload)!!.performClick()
        val titles = downloadTitles()
        waitFor("downloaded") { titles.lastOrNull() == "Download complete" }
        assertArrayEquals(cameraFile(item).readBytes(), localFile(item).readBytes())
    }

    @Test
    fun backRestoresTheWorkModeSeenOnEntry() {
        // While the album is open, the camera is in Storage mode.
        assertEquals("Storage", cam.workMode())
        cam.clearRequests()
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("closed") { activity.isFinishing }
        assertTrue("SetMode?$entryMode" in cam.requests())
    }

    @Test
    fun aDeleteTheCameraRefusesKeepsThePhotoInThePreview() {
        val item = adapter().itemList[2]
        // From here on, the camera refuses Delete requests.
        cam.setRefuse("Delete", true)
        cell(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = page().childFragmentManager.findFragmentByTag("preview") as DialogFragment
        val pager = preview.requireView().findViewById<ViewPager2>(R.id.viewPager2)!!
        val count = pager.adapter!!.itemCount
        preview.requireView().findViewById<View>(R.id.viewToolbarDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("refusal answered") {
            // Done once a Delete request has been made and the confirm dialog has closed.
            cam.requests().any { it.startsWith("Storage?Delete=") } && !ShadowDialog.getLatestDialog().isShowing
        }
        assertTrue(cameraFile(item).exists())
        assertEquals(count, pager.adapter!!.itemCount)
        assertTrue(preview.isAdded)
    }
}
