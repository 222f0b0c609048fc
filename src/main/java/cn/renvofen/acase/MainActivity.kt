/*
 * Hosts the main screen, where a bottom navigation bar swaps the about, connection and local-album
 * fragments into one container through FragmentNavigation. On creation it opens the first
 * connection fragment, binds to Wi-Fi and starts automatic case updates. It then listens for case
 * changes to choose which connection fragment to show. Every start checks storage and location
 * permissions, and any denial sends the user to this app's system settings page. Fullscreen
 * changes hide or show the bottom bar, and back steps from the second connection fragment to the
 * first before leaving.
 */
package cn.renvofen.acase

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import cn.renvofen.acase.ui.FullscreenChangeActivity
import cn.renvofen.acase.ui.home.AboutFragment
import cn.renvofen.acase.ui.home.ConnectionFragment
import cn.renvofen.acase.ui.home.ConnectionFragment2
import cn.renvofen.acase.ui.home.FragmentNavigation
import cn.renvofen.acase.ui.home.LocalAlbumFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.bindToWifi
import m.mifan.acase.jl.JLFileResponse
import m.mifan.ble.Bluetooth

class MainActivity : FullscreenChangeActivity() {

    /**
     * Assigned at the start of onCreate, before the listeners and back handling that read it;
     * lateinit throws if it is read earlier.
     */
    private lateinit var fragmentNavigation: FragmentNavigation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // attachByReplace links the navigation to the bottom bar and opens the first connection
        // fragment as the starting destination.
        fragmentNavigation = FragmentNavigation(
            supportFragmentManager,
            R.id.viewFragmentContainer
        ) {
            // Builds a new fragment for each id the navigation asks for; an id without a branch
            // throws IllegalArgumentException, so every new destination needs a case here.
            when (it) {
                R.id.aboutFragment -> AboutFragment()
                R.id.connectionFragment -> ConnectionFragment()
                R.id.connectionFragment2 -> ConnectionFragment2()
                R.id.localAlbumFragment -> LocalAlbumFragment()
                else -> throw IllegalArgumentException("没处理的id = $it")
            }
        }.attachByReplace(
            findViewById(R.id.viewBottomNav)!!,
            null,
            R.id.connectionFragment
        )

        bindToWifi(this)
        // The case-change listener is added only after this call, so a change reported during the
        // call does not reach it.
        CaseManager.autoUpdateCase(this, this)




        // Writes JLFileResponse.strings as text to a fixed file on external storage and confirms
        // with a long toast; writeText overwrites any earlier dump.
        findViewById<Button>(R.id.viewButtonDebug)!!.setOnClickListener {
            File("/sdcard/aaaa_jl_medias.data")
                .writeText(JLFileResponse.strings.toString())
            Toast.makeText(this, "done", Toast.LENGTH_LONG).show()
        }

        // An empty case list shows the first connection fragment; otherwise the second one opens
        // with pending_connect set to true in its arguments.
        CaseManager.addOnCaseChangeListener(this) {
            println("=======CaseManager.isEmpty:${CaseManager.isEmpty()}")
            if (CaseManager.isEmpty()) {
                fragmentNavigation.navigateByReplace(R.id.connectionFragment)
            } else fragmentNavigation.navigateByReplace(
                R.id.connectionFragment2, bundleOf(
                    "pending_connect" to true
                )
            )
        }


    }


    /**
     * Public entry to the second connection fragment with skip_by_wifi set; unlike the case
     * listener, it does not pass pending_connect.
     */
    fun changedToConnectionFragment2BySkip() {
        fragmentNavigation.navigateByReplace(
            R.id.connectionFragment2, bundleOf(
                "skip_by_wifi" to true
            )
        )
    }


    override fun onFullscreenChange(full: Boolean) {
        super.onFullscreenChange(full)
        // GONE also frees the bar's layout space while fullscreen, and VISIBLE restores it on
        // exit.
        findViewById<BottomNavigationView>(R.id.viewBottomNav)!!.visibility =
            if (!full) VISIBLE else GONE
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so a denial from any request opens settings; one denied
        // entry is enough, hence the break, and an empty result array opens nothing.
        for (grantResult in grantResults) if (grantResult != PackageManager.PERMISSION_GRANTED) {
            goToSystemPermissionUi()
            break
        }
    }

    private fun goToSystemPermissionUi() {
        val i = Intent()
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.action = ACTION_APPLICATION_DETAILS_SETTINGS
        // The package URI makes the details page open for this app; NEW_TASK starts it in its own
        // task.
        i.data = Uri.fromParts("package", packageName, null)
        startActivity(i)
    }

    private fun checkPermissions() {
        val permissionsNeeded = ArrayList<String>()
        for (permission in arrayOf(
            WRITE_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION
        )) if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) permissionsNeeded.add(permission)
        // Only missing permissions are requested; when all are granted, no dialog appears and
        // onRequestPermissionsResult is not called.
        if (permissionsNeeded.isNotEmpty()) ActivityCompat.requestPermissions(
            this,
            permissionsNeeded.toTypedArray(),
            6
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the settings page checks again and asks for
        // anything still missing.
        checkPermissions()
    }


    override fun onBackPressed() {
        println(fragmentNavigation.currentFragment)
        // Back on the second connection screen returns to the first one. GATT is closed only when
        // leaving the activity, not when back only leaves fullscreen.
        if (fragmentNavigation.currentId == R.id.connectionFragment2) {
            // Replacing the fragment consumes the back press, so the activity stays open.
            fragmentNavigation.navigateByReplace(R.id.connectionFragment)
        } else {
            if (!isFullscreen()) Bluetooth.closeGatt()
            super.onBackPressed()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
