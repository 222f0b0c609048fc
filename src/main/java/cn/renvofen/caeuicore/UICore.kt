/*
 * UI helpers: a dialog that sends the user to the system Wi-Fi settings, and shortcuts for
 * starting an activity by class. It also offers two ways to attach lifecycle callbacks that
 * unregister themselves at ON_DESTROY.
 */
package cn.renvofen.caeuicore

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun showNotConnectedTargetWifiDialog(context: Context) {
    AlertDialog.Builder(context)
        .setMessage(R.string.case_ui_core_check_wifi)
        .setPositiveButton(android.R.string.ok) { dialog, which ->
            // 打开系统WIFI设置界面
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

inline fun Context.pushActivity(cls: Class<*>) = this.startActivity(Intent(this, cls))
/**
 * block runs on the intent before it is started, so extras or flags go there.
 */
inline fun Context.pushActivity(cls: Class<*>, block: Intent.() -> Unit) {
    val intent = Intent(this, cls)
    block(intent)
    this.startActivity(intent)
}

inline fun Lifecycle.onDestroy(crossinline block: () -> Unit) {
    this.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                block()
                // Removing the observer after block stops it running again and lets the lifecycle
                // drop this closure.
                removeObserver(this)
            }
        }
    })
}

/**
 * A null observeEvent forwards every event. An observer added late is first brought up to the
 * current state, so block may see those catch-up events, and ON_DESTROY still reaches block after
 * removal.
 */
inline fun LifecycleOwner.observe(observeEvent: Lifecycle.Event?, crossinline block: (Lifecycle.Event) -> Unit) {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if(event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }

            if(observeEvent == null || event == observeEvent) {
                block(event)
            }
        }
    })
}
