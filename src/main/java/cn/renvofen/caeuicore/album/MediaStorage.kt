/*
 * A singleton for the media folder under the public DCIM directory and for deleting media. init
 * must receive the Application before scan or the delete helpers run, because
 * MediaScannerConnection uses the stored context. The directory is created on first use and
 * cached. deleteMediaUris asks the user to confirm through MediaStore's delete request, passes the
 * result through the tagged ActivityResultFragment, and suspends on a CompletableDeferred until
 * the callback completes it.
 */
package cn.renvofen.caeuicore.album

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred
import java.io.File

object MediaStorage {

    /**
     * Set by init; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    private const val directoryName = "HuntingCameraPro"

    private var directory:File?=null

    fun init(application: Application) {
        appContext = application
    }

    fun getMediaDirectory(): File {
        if (directoryName.isEmpty()) {
            throw IllegalStateException("mediaDirectoryName is empty")
        }
        if(directory==null){
            // Built once, then reused by getPath and exists.
            directory= File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), directoryName).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }
        return directory!!
    }

    fun deleteMediaFile(paths: Array<String>) {
        paths.forEach {
            File(it).delete()
        }
       // Rescans the same paths after deleting, so the media store updates its entries for the
       // removed files.
       scan(paths)
    }

    fun deleteMediaFile(paths: List<String>) {
        paths.forEach {
            File(it).delete()
        }
        scan(paths.toTypedArray())
    }

    fun scan(files: Array<String>) {
        MediaScannerConnection.scanFile(appContext, files, null, null)
    }

    fun getPath(name: String): String {
        if (directory == null) {
            getMediaDirectory()
        }
        return File(directory, name).absolutePath
    }

    fun exists(name: String): Boolean {
        if (directory == null) {
            getMediaDirectory()
        }
       return directory?.let {
           // Only the file-name part of name is checked, so a full path is looked up inside the
           // media directory.
           File(it, getFileName(name)).exists()
       }?:false
    }

    /**
     * For example, /a/b/c.jpg gives c.jpg, and a string with no separator is returned unchanged.
     */
    fun getFileName(path: String): String {
        val index = path.lastIndexOf(File.separatorChar)
        if (index == -1) {
            return path
        }
        return path.substring(index + 1)
    }
    suspend fun deleteMediaUris(activity: FragmentActivity,uris:List<Uri>):Boolean {
        val fragmentManager = activity.supportFragmentManager
        // Reuses a fragment already added under NAME, or adds a new one synchronously so it is
        // attached before the intent starts.
        val fragment = fragmentManager?.findFragmentByTag(ActivityResultFragment.NAME) as? ActivityResultFragment
            ?: ActivityResultFragment().also {
                fragmentManager.beginTransaction()
                    .add(it, ActivityResultFragment.NAME)
                    .commitNowAllowingStateLoss()
            }
        val successFlow = CompletableDeferred<Boolean>()
        // Success requires both RESULT_OK and the matching request code.
        fragment.callback = { requestCode, resultCode, data ->
            successFlow.complete(resultCode == Activity.RESULT_OK && requestCode == ActivityResultFragment.REQUEST_CODE)
        }
        runCatching {
            // createDeleteRequest needs API 30. Any throwable here, including on older versions,
            // clears the callback and returns false.
            val intent = MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
            fragment.startIntentSenderForResult(
                intent,
                ActivityResultFragment.REQUEST_CODE,
                null,
                0,
                0,
                0,
                null
            )
        }.onFailure {
            it.printStackTrace()
            fragment.callback = null
            return false
        }
        // Suspends until the fragment delivers the result.
        return successFlow.await()
    }
}
