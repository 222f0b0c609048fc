package cn.renvofen.acase.ui.camera

import androidx.annotation.StringRes
import androidx.annotation.UiThread

/**
 * 消息提示和加载进度的 view 操作
 * 尽量不要在 viewModel 中对 UI 进行操作
 */
@UiThread
interface CaseViewModelEvent {

    /**
     * Takes a string resource id, not text; implementations run on the UI thread.
     */
    fun onShowMessage(@StringRes msg: Int)

    fun onLoading(work: Boolean)
}
