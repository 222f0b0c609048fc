package m.mifan.acase.core.viewmodel

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

// View models are created reflectively through their public constructors.
inline fun <reified T : LifecycleViewModel> LifecycleOwner.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java).newInstance(this)

/**
 * The activity serves as both owner and Context. T needs a public (LifecycleOwner, Context)
 * constructor or getConstructor throws.
 */
inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, this)

/**
 * requireContext() throws if the fragment is not attached.
 */
inline fun <reified T : LifecycleViewModel> Fragment.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, requireContext())
