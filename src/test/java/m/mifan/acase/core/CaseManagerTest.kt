/*
 * Checks how CaseManager, once autoUpdateCase ties it to an activity, picks its case from the
 * shadowed Wi-Fi gateway each time the activity resumes. A gateway equal to the acase.camera.host
 * property gives a JlCase, and any other gives an EmptyCase. Each switch reaches the change
 * listener once.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.fragment.app.FragmentActivity
import m.mifan.acase.jl.JlCase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Runs under a plain android.app.Application, so no application class from the manifest takes
 * part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CaseManagerTest {

    private fun setGateway(ip: String) {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val b = ip.split(".").map { it.toInt() }
        // Packed with the first part in the lowest byte, as DhcpInfo.gateway is read.
        val dhcp = DhcpInfo().apply { gateway = b[0] or (b[1] shl 8) or (b[2] shl 16) or (b[3] shl 24) }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(dhcp)
    }

    @Before
    fun setUp() {
        System.setProperty("acase.camera.host", "127.0.0.21")
    }

    @After
    fun tearDown() {
        // Resets CaseManager, so a later test does not find the case chosen here.
        CaseManager.setCaseInstance(Chip.None)
    }

    @Test
    fun autoUpdateCaseFollowsTheWifiGateway() {
        setGateway("127.0.0.21")
        var changes = 0
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val activity = controller.get()
        // Wired after create() but before start() and resume(), so the first gateway check runs
        // with the listener below already added.
        CaseManager.autoUpdateCase(activity, activity)
        CaseManager.addOnCaseChangeListener(activity) { changes++ }
        controller.start().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(CaseManager.activeCase is JlCase)
        // One change so far: the first resume moved the case from none to JlCase.
        assertEquals(1, changes)

        setGateway("192.168.43.1")
        // A pause and resume triggers the re-check that sees the new gateway.
        controller.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(CaseManager.activeCase is EmptyCase)
        assertTrue(CaseManager.isEmpty())
        assertEquals(2, changes)
    }
}
