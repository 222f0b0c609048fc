package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * A LifecycleViewModel with a main-thread coroutine scope that is cancelled on release.
 */
open class ScopeViewModel(lifecycleOwner: LifecycleOwner, protected val context: Context) :
    LifecycleViewModel(lifecycleOwner) {

    protected val scope: CoroutineScope = MainScope()

    override fun release() {
        super.release()
        scope.cancel()
    }
}
