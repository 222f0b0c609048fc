/*
 * Base for full-cover dialogs: the first show() builds one transparent, non-cancelable Dialog from
 * the subclass's buildView, and later calls reuse it; hide() cancels it.
 */
package cn.renvofen.caeuicore.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View

abstract class CoverDialog(protected val context: Context) {

    private lateinit var dialog: Dialog

    /**
     * Receives the dialog being built, and its result becomes that dialog's content view.
     */
    abstract fun buildView(dialog: Dialog):View

    fun show(){
        if(::dialog.isInitialized.not()){
            dialog = Dialog(context).also {
                it.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                it.setCancelable(false)
                it.setContentView(buildView(it))
            }
        }
        dialog.show()
    }

    fun hide(){
        dialog.cancel()
    }
}
