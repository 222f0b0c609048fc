/*
 * Extension helpers for views and contexts. They convert dp to pixels with the display metrics,
 * show short toasts from a string, a string resource id or any object, and provide an enable flag
 * that also dims the view. They also toggle visibility with a fade and load images into an
 * ImageView with Glide.
 */
package cn.renvofen.caeuicore

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * dp shortcut
 */
fun Context.dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics)
        .toInt()

/**
 * Goes through the Float overload and truncates the result; for example, 3 dp at density 2.625
 * gives 7.875, which becomes 7 px.
 */
fun View.dp(value: Int): Int =
    dp(value.toFloat()).toInt()

fun View.dp(value: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

/**
 * View shortcut toast
 */
fun Context.toast(msg: Any, gravity: Int = Gravity.CENTER) {
    // An Int is looked up as a string resource id, not printed as a number.
    val str: String = if (msg is String) {
        msg
    } else if (msg is Int) {
        getString(msg)
    } else {
        msg.toString()
    }
    val toast = Toast.makeText(this, str, Toast.LENGTH_SHORT)
    // A gravity of -1 skips setGravity and keeps the platform's default placement.
    if (gravity != -1) {
        toast.setGravity(gravity, 0, 0)
    }
    toast.show()
}

/**
 * The default of -1 keeps fragment toasts in the default position, unlike the centered Context
 * default.
 */
fun Fragment.toast(msg: Int, gravity: Int = -1) {
    requireContext().toast(msg, gravity)
}

fun View.toast(msg: Int) {
    context.toast(msg)
}

var View.enable: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        // Disabled views are drawn at half opacity.
        alpha = if (value) {
            1f
        } else {
            0.5f
        }
    }

fun View.animationVisible(visible: Boolean) {
    // Visibility changes at once, before the 300 ms alpha animation, so hiding makes the view
    // disappear immediately instead of fading out.
    visibility = if (visible) {
        View.VISIBLE
    } else {
        View.GONE
    }
    val alphaValue = if (visible) {
        1f
    } else {
        0f
    }
    animate().alpha(alphaValue).setDuration(300).start()
}

fun ImageView.loadImage(path: String) {
    GlideApp.with(this)
        .load(path)
        .centerCrop()
        .into(this)
}

fun ImageView.loadImageUri(path: String) {
    // Parses the string as a Uri and binds the request to the context rather than to the view.
    GlideApp.with(context)
        .load(Uri.parse(path))
        .centerCrop()
        .into(this)
}

fun ImageView.loadVideoImage(path: String) {
    Log.d("123->", "loadVideoImage")
    GlideApp.with(this)
        .load(path)
        .centerCrop()
        .into(this)

}

/**
 * Applies no centerCrop and caches only the decoded resource on disk.
 */
fun ImageView.loadImagePreview(path: String) {
    GlideApp.with(this)
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(this)
}
