/*
 * A headless fragment that passes one activity result to callback and then clears it, so each
 * callback runs at most once. NAME is its fragment tag, and REQUEST_CODE is the code MediaStorage
 * starts requests with.
 */
package cn.renvofen.caeuicore.album

import android.content.Intent
import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {

    var callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        callback = null
    }

    companion object {
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }
}
