package cn.renvofen.caeuicore

import android.app.Application
import android.content.Context

/**
 * Holds the application context, so toasts can be shown from code that has no context of its own.
 */
object ToastUtils {
    lateinit var context: Context
        private set

    fun init(app: Application) {
        context = app.applicationContext
    }
}
