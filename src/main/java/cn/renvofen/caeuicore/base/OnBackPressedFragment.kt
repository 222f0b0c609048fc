/*
 * Lets a fragment take over the back press only while it chooses to, by switching a callback on
 * and off.
 */
package cn.renvofen.caeuicore.base

import android.content.Context

import androidx.activity.OnBackPressedCallback

abstract class OnBackPressedFragment : BaseFragment() {
    /**
     * Starts disabled, so back presses pass through until hookBackPressed(true).
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    protected open fun onBackPressed() {

    }

    protected fun hookBackPressed(hook:Boolean) {
        onBackPressedCallback.isEnabled = hook
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }
}
