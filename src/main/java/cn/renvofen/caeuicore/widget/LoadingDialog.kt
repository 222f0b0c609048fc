/*
 * Blocking progress dialog toggled by invoke(true/false). Each show replaces any dialog still
 * open, and hide cancels and forgets it, so hide with nothing shown does nothing.
 */
package cn.renvofen.caeuicore.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.TextView

class LoadingDialog(private val context: Context) {
    operator fun invoke(work: Boolean) {
        if (work) {
            show()
        } else {
            hide()
        }
    }

    private var dialog: Dialog? = null
    /**
     * -1 means no message, so a ProgressBar is shown instead of the text of that string resource.
     */
    fun show(message: Int = -1) {
        dialog?.dismiss()
        dialog = Dialog(context).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            if (message != -1) {
                setContentView(TextView(context).apply {
                    setText(message)
                    gravity = Gravity.CENTER
                })
            } else {
                setContentView(ProgressBar(context))
            }
            setCancelable(false)
            show()
        }

    }

    fun hide() {
        dialog?.cancel()
        dialog = null
    }
}
