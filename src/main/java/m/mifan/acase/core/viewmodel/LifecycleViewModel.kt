/*
 * Ties view model objects to an Android lifecycle and builds them by reflection from an activity,
 * a fragment or a plain owner.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Receives its owner's lifecycle events through onLifecycleChange, and is released on ON_DESTROY.
 */
open class LifecycleViewModel(val lifecycleOwner: LifecycleOwner) {

    /**
     * addObserver replays events up to the owner's current state at once, so onLifecycleChange can
     * run inside this constructor, before a subclass's own properties are set.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            onLifecycleChange(event)
            // release runs only after onLifecycleChange has already seen ON_DESTROY.
            if (event == Lifecycle.Event.ON_DESTROY) release()
        })
    }

    open fun onLifecycleChange(event: Lifecycle.Event) {
    }

    open fun release() {
    }
}

// View models are created reflectively through their public constructors.
inline fun <reified T : LifecycleViewModel> LifecycleOwner.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java).newInstance(this)

/**
 * getConstructor needs exact parameter types, so T must declare a public (LifecycleOwner, Context)
 * constructor. The activity is passed as both arguments.
 */
inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, this)

/**
 * requireContext throws when the fragment is not attached, so call this only while it is attached.
 */
inline fun <reified T : LifecycleViewModel> Fragment.getViewModel(): T =
    T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, requireContext())
