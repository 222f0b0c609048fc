/*
 * Pairs a keyed result callback with its timeout task and a flag that is set once that timeout has
 * fired.
 */
package m.mifan.acase.core

class TimeOutCallback<T>(val key: String, val block: (T) -> Unit) {
    lateinit var timeOutRunnable: Runnable
    var isTimeOut = false
}
