/*
 * Runs PreferencesActivity under Robolectric against a JlCameraStandIn on HOST, with the JL case
 * connected first. It checks how each settings row shows the camera's values and which Setup
 * requests it sends. setUp waits until 15 rows are laid out, then clears the camera's request log
 * so each test sees only its own requests. The tall screen qualifier keeps every row on screen as
 * a RecyclerView child, which rows() depends on. Helpers find a row by title, read its summary or
 * switch, pick list dialog items, search a view tree and type on the keypad time picker. Most
 * tests filter the log to Setup requests, or drop AliveAck heartbeats, and compare order as well
 * as content.
 */
package cn.renvofen.acase.ui.camera.preferences

import cn.renvofen.acase.waitFor
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.preferences.SwitchPreference
import cn.renvofen.caeuicore.preferences.WifiPreference
import cn.renvofen.caeuicore.preferences.widget.PreferenceView
import jlcamera.JlCameraStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private const val HOST = "127.0.0.9"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PreferencesActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cam: JlCameraStandIn
    private lateinit var controller: ActivityController<PreferencesActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", HOST)
        cam = JlCameraStandIn(HOST, tmp.newFolder()).also { it.start() }
        // As after a connect from the control screen: the JL case is active, in video mode.
        CaseManager.setCaseInstance(Chip.Jl)
        assertNotNull(runBlocking { CaseManager.activeCase.connectTo() })
        controller = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        waitFor("the list") { rows().size == 15 }
        // Requests made while the list loads are dropped from the log here.
        cam.clearRequests()
    }

    @After
    fun tearDown() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        CaseManager.setCaseInstance(Chip.None)
        cam.stop()
    }

    private fun rows(): List<PreferenceView> {
        val list = activity.findViewById<RecyclerView>(R.id.viewRecyclerView)!!
        return (0 until list.childCount).map { list.getChildAt(it) as PreferenceView }
    }

    /**
     * Throws when no row on screen has that title.
     */
    private fun row(title: String) = rows().first { it.preference!!.title == title }

    private fun summary(title: String): String =
        row(title).findViewById<TextView>(R.id.summaryView)!!.run { if (visibility == View.VISIBLE) text.toString() else "" }

    private fun switchChecked(title: String) = row(title).findViewById<Switch>(R.id.switchView)!!.isChecked

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun <T : View> View.first(cls: Class<T>): T? {
        // Searches depth-first, checking the view itself before its children, so the first match
        // in layout order wins.
        if (cls.isInstance(this)) return cls.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(cls)?.let { return it }
        return null
    }

    private fun AlertDialog.choose(position: Int) =
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())

    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** Types digits on the open keypad time picker, then presses its done button. */
    private fun typeTime(vararg digits: String) {
        val picker = latestDialog()
        val ids = listOf(R.id.number0View, R.id.number1View, R.id.number2View, R.id.number3View, R.id.number4View,
            R.id.number5View, R.id.number6View, R.id.number7View, R.id.number8View, R.id.number9View)
        // Each character picks its key by its offset from '0'. typeTime("30", "08") presses 3, 0,
        // 0, 8; a non-digit would fall outside the ten ids.
        for (d in digits) for (c in d) picker.click(ids[c - '0'])
        picker.click(R.id.doneButton)
    }

    private fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun listsTheCameraSettingsWithTheirValuesAndKeepsTheCameraAlive() {
        assertEquals("1080P 1920x1080 60fps", summary("Video Resolution"))
        assertEquals("3 Minutes", summary("Loop Recording"))
        assertTrue(switchChecked("Beep Sound"))
        assertEquals("Off", summary("Time Lapse"))
        assertEquals("Off", summary("Password Protection"))
        assertEquals("Off", summary("Scheduled Recording"))
        assertEquals("JL_AC5713_V1.0.3_240315", summary("FW Version"))
        assertEquals("JL-ActionCam-1A2B", (row("Wi-Fi Settings").preference as WifiPreference).ssid)
        // The screen must keep sending AliveAck heartbeats while it is open.
        waitFor("heartbeat") { cam.requests().contains("Misc?AliveAck") }
    }

    @Test
    fun choosingFromAListSendsTheIndexAndShowsTheChoice() {
        row("Video Resolution").performClick()
        (latestDialog() as AlertDialog).choose(3)
        waitForToast("Set successfully")
        assertEquals(listOf("Setup?VideoResolution=3"), cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("720P 1280x720 60fps", summary("Video Resolution"))
    }

    @Test
    fun flippingASwitchSendsOnOrOff() {
        row("Beep Sound").performClick()
        waitForToast("Set successfully")
        // Beep Sound starts checked, so one tap sends 1 and leaves the switch off.
        assertEquals("1", cam.setting("BeepSound"))
        assertTrue(cam.requests().contains("Setup?BeepSound=1"))
        assertFalse(switchChecked("Beep Sound"))
    }

    @Test
    fun aRefusedSetRollsTheRowBack() {
        cam.setRefuse("BeepSound", true)
        row("Beep Sound").performClick()
        waitForToast("Operation failed")
        // The request still goes out, and only the refusal rolls the preference and its switch
        // back to checked.
        assertTrue(cam.requests().contains("Setup?BeepSound=1"))
        assertTrue((row("Beep Sound").preference as SwitchPreference).isChecked)
        assertTrue(switchChecked("Beep Sound"))
    }

    @Test
    fun timeLapseSendsTheIntervalThenTheMode() {
        row("Time Lapse").performClick()
        val sheet = latestDialog()
        val items = sheet.findViewById<ViewGroup>(R.id.viewContainer)!!
        // Child 1 of the sheet opens the interval picker, and 10 typed there is sent as 000010.
        items.getChildAt(1).performClick()
        typeTime("10") // seconds
        // The sheet's own done button sends the values, interval first and mode second.
        sheet.click(R.id.doneButton)
        waitForToast("Set successfully")
        assertEquals(listOf("Setup?TimeLapseHHMMSS=000010", "Setup?TimeLapseMode=1"),
            cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("Interval", summary("Time Lapse"))
    }

    @Test
    fun passwordIsSentBeforeTurningProtectionOn() {
        row("Password Protection").performClick()
        val dialog = latestDialog() as AlertDialog
        dialog.choose(1) // On
        dialog.window!!.decorView.first(EditText::class.java)!!.setText("5678")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast("Set successfully")
        // The password goes out before the mode, and the summary then shows the password.
        assertEquals(listOf("Setup?Password=5678", "Setup?PasswordProtectionMode=0"),
            cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("5678", summary("Password Protection"))
    }

    @Test
    fun anEmptyOrShortPasswordCannotBeConfirmed() {
        row("Password Protection").performClick()
        val dialog = latestDialog() as AlertDialog
        dialog.choose(1)
        val text = dialog.window!!.decorView.first(EditText::class.java)!!
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Zero or two characters keep OK disabled, while four enable it.
        text.setText("")
        assertFalse(ok.isEnabled)
        text.setText("12")
        assertFalse(ok.isEnabled)
        text.setText("1234")
        assertTrue(ok.isEnabled)
    }

    @Test
    fun periodSendsStartStopThenSwitch() {
        row("Scheduled Recording").performClick()
        val sheet = latestDialog()
        sheet.findViewById<Switch>(R.id.switchView)!!.isChecked = true
        sheet.click(R.id.timeStartItemView)
        typeTime("30", "08") // minutes, then hours
        sheet.click(R.id.timeStopItemView)
        typeTime("15", "18")
        sheet.click(R.id.doneButton)
        waitForToast("Set successfully")
        // Start and stop times go out as HHMM, followed by the switch, and the summary joins the
        // two times.
        assertEquals(
            listOf("Setup?TargetRecordingTimeStartHHMM=0830", "Setup?TargetRecordingTimeStopHHMM=1815", "Setup?TargetRecordingTime=0"),
            cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("08:30 - 18:15", summary("Scheduled Recording"))
    }

    @Test
    fun wifiNameAndPasswordAreSentWithinTheirLengths() {
        row("Wi-Fi Settings").performClick()
        val sheet = latestDialog()
        sheet.findViewById<EditText>(R.id.ssidEditText)!!.setText("MyCam")
        sheet.findViewById<EditText>(R.id.passwordEditText)!!.setText("abc")
        sheet.click(R.id.doneButton)
        // A 3-character password is refused on the spot with a toast, before any request is made.
        assertEquals("Please enter at least 8 characters", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<EditText>(R.id.passwordEditText)!!.setText("abcdefgh")
        sheet.click(R.id.doneButton)
        waitForToast("Set successfully")
        assertEquals(listOf("Setup?ESSID=MyCam", "Setup?WifiKey=abcdefgh"), cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("MyCam", (row("Wi-Fi Settings").preference as WifiPreference).ssid)
    }

    @Test
    fun formattingTheCardChecksItThenFormatsAndReloads() {
        // One photo and one video give the card something to format.
        cam.fillSamples(1, 1)
        row("Format SD Card").performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast("Set successfully")
        // Heartbeats can arrive at any time, so they are filtered out before the sequence is
        // compared.
        val sent = cam.requests().filter { !it.endsWith("AliveAck") }
        assertEquals(listOf("Misc?GetSD_Info", "Setup?Format", "Setup?GetAllSettingsList", "Setup?GetCurrentTargetResolution"), sent)
        // The card is empty afterwards, and the list reloads to 15 rows.
        assertEquals(0, cam.photoCount() + cam.videoCount())
        assertEquals(15, rows().size)
    }

    @Test
    fun backReappliesTheWorkModeAndCloses() {
        activity.onBackPressed()
        waitFor("finish") { activity.isFinishing }
        // Back sends a single SetMode for VideoCapture, the mode the case was in.
        assertEquals(listOf("SetMode?VideoCapture"), cam.requests().filter { !it.endsWith("AliveAck") })
    }

    @Test
    fun passwordProtectionCanBeSwitchedOffWithAShortValue() {
        row("Password Protection").performClick()
        val dialog = latestDialog() as AlertDialog
        dialog.choose(1)
        dialog.window!!.decorView.first(EditText::class.java)!!.setText("12")
        dialog.choose(0) // Off after all
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Switching to Off enables OK even though the text holds only 2 characters.
        assertTrue(ok.isEnabled)
        ok.performClick()
        waitForToast("Set successfully")
        assertEquals(listOf("Setup?PasswordProtectionMode=1"), cam.requests().filter { it.startsWith("Setup?") })
        assertEquals("Off", summary("Password Protection"))
    }

    @Test
    fun aValueBetweenTheMinimumAndMaximumLengthCanBeConfirmed() {
        // A standalone preference built with lengths 8 and 4; the row only supplies the view it is
        // opened from.
        val preference = cn.renvofen.caeuicore.preferences.EditValuePreference("", 8, 4, "On", "Off", true, "")
        preference.onClick(row("Password Protection"))
        val dialog = latestDialog() as AlertDialog
        // Five characters lie between 4 and 8.
        dialog.window!!.decorView.first(EditText::class.java)!!.setText("12345")
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun aDigitErasedOnTheTimePickerStaysErased() {
        row("Time Lapse").performClick()
        val sheet = latestDialog()
        sheet.findViewById<ViewGroup>(R.id.viewContainer)!!.getChildAt(1).performClick()
        val picker = latestDialog()
        // The sequence 1, backspace, 5 must send 000005, so a 1 coming back would change the
        // value.
        picker.click(R.id.number1View)
        picker.click(R.id.backspaceView)
        picker.click(R.id.number5View)
        picker.click(R.id.doneButton)
        sheet.click(R.id.doneButton)
        waitForToast("Set successfully")
        assertEquals(listOf("Setup?TimeLapseHHMMSS=000005", "Setup?TimeLapseMode=1"),
            cam.requests().filter { it.startsWith("Setup?") })
    }

    @Test
    fun aPasswordEntryWithoutItemsStillBuildsTheMenu() {
        // A single menu entry with no item list, read with mode 1.
        val menu = """{"Menu Description": {"Menu": [{"Caption": "Password Protection", "get cmd": "PasswordProtectionMode"}]}}"""
        val built = m.mifan.acase.jl.preference.JLPreferenceBuilder(menu, mapOf("PasswordProtectionMode" to "1"), mapOf(), activity).build()
        val password = built.single() as cn.renvofen.caeuicore.preferences.EditValuePreference
        assertEquals("Password Protection", password.title)
        // Without items, the built preference falls back to a length of 4 and no toggle.
        assertEquals(4, password.maxLength)
        assertFalse(password.toggle)
    }
}
