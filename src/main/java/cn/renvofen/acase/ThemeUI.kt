/*
 * Builds UI feedback helpers: a loading dialog themed with the camera progress-bar style, and two
 * toasts, one with a custom styled text view at a chosen gravity and one short and centered.
 */
package cn.renvofen.acase

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import cn.renvofen.caeuicore.dp
import cn.renvofen.caeuicore.widget.LoadingDialog

fun createLoadingDialog(context: Context): LoadingDialog {
    return LoadingDialog(ContextThemeWrapper(context, R.style.CameraControlProgressBarStyle))
}


fun Context.styledToast(@StringRes msg: Int, gravity: Int) {
    TextView(this).apply textView@{

        setTextSize(20f)
        setTextColor(Color.WHITE)

        dp(10).let {
            setPadding(it, it, it, it)
        }


        setBackgroundResource(R.drawable.shape_toast_bg)

        setText(msg)
        // makeText supplies the long duration, and its default view is then swapped for the styled
        // TextView.
        Toast.makeText(this@styledToast, msg, Toast.LENGTH_LONG).apply {
            view = this@textView
            setGravity(gravity, 0, 0)
            show()
        }
    }
}

fun Context.centeredToast(@StringRes msg: Int) {
    with(Toast.makeText(this, msg, Toast.LENGTH_SHORT)) {
        setGravity(Gravity.CENTER, 0, 0)
        // If the toast has no default view or message TextView, the ?. chain skips the resize.
        view?.findViewById<TextView>(android.R.id.message)?.setTextSize(20f)
        show()
    }
}
