/*
 * Reports a lost network to lostBlock on the main thread, passing the current visible flag.
 * observe and unObserve register and unregister the network callback, and a SpecialObserver added
 * to the context's lifecycle in init drives them. The context must therefore implement
 * LifecycleOwner.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner

class WifiObserver(
    private val context: Context,
    private val lostBlock: (Boolean) -> Unit
) {

    internal var visible = false

    internal val mainHandler = Handler(Looper.getMainLooper())

    private val lostRunnable = Runnable {
        lostBlock(visible)
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onLost(network: Network) {
            super.onLost(network)
            // Removing before posting merges several onLost calls that arrive before the main
            // thread runs into a single lostBlock call, and posting moves that call onto the main
            // thread.
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }
    }

    init {
        if (context !is LifecycleOwner) {
            throw IllegalArgumentException("需要带有LifecycleOwner接口的context对象！")
        }
        context.lifecycle.addObserver(SpecialObserver(context, this))
    }

    internal fun observe() {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().build(),
            networkCallback
        )
    }

    internal fun unObserve() {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
