/*
 * Extension helpers for lazy values, LiveData observation, long toasts, view enabling and menu
 * item toggling, each a thin wrapper over a platform or AndroidX call.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlin.LazyThreadSafetyMode

/**
 * Skips synchronization, so the value must only be initialized from one thread.
 */
fun <T> lazyFast(block: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, block)
fun <T> LiveData<T>.observeS(owner: LifecycleOwner, block: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(t: T) {
            block(t)
        }
    })
}
fun Context.toast(msg:String){
    Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
}
fun Context.toast(msg:Int){
    Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
}
/**
 * requireContext throws if the fragment is not attached.
 */
fun Fragment.toast(msg:String){
    requireContext().toast(msg)
}
fun Fragment.toast(msg:Int){
    requireContext().toast(msg)
}
var View.enable: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        // Disabled views are drawn at half opacity.
        alpha = if (value) 1f else 0.5f
    }
fun MenuItem.checked(color:Int,check:Int,normal:Int){
    isChecked = !isChecked
    setIcon(if(isChecked) check else normal)
    // The drawable is mutated so the tint does not spread to other users of the same drawable; an
    // item with no icon throws here.
    DrawableCompat.setTint(icon!!.mutate(), color)
}
