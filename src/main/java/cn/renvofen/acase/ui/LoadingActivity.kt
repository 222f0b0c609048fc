/*
 * Gives subclasses one lazily created loading dialog, shown or hidden through showLoading.
 */
package cn.renvofen.acase.ui

import androidx.appcompat.app.AppCompatActivity

import cn.renvofen.caeuicore.widget.LoadingDialog

import kotlin.LazyThreadSafetyMode

open class LoadingActivity : AppCompatActivity() {

    /**
     * NONE skips locking, so access only from the main thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }

    fun showLoading(work:Boolean){
        if (work) loadingDialog.show() else loadingDialog.hide()
    }
}
