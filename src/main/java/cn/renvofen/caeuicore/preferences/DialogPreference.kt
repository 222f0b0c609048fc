package cn.renvofen.caeuicore.preferences

import androidx.appcompat.app.AlertDialog

/**
 * 弹窗作用的持有类
 */
open class DialogPreference(
    private val msg: String,//对话框中显示的提示消息
    title: String,//使用标题
    key: String//使用key
) : Preference(title, key) {
    /**
     * 点击偏好后触发的动作
     */
    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // When setting is true the click is ignored and no dialog opens.
        if (setting) {
            return
        }
        val context = viewDelegate.getView().context
        val builder = AlertDialog.Builder(context)
        // Cancel has no listener, so it only dismisses; notifyChange() runs only on OK.
        builder.setTitle(title)
            .setMessage(msg)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                notifyChange()
            }
            .show()
    }

    /**
     * 读取设置后保存的设置值(null或空字符串则不保存)
     */
    override fun getSetValue(): String {
        // Always empty, so nothing is stored for this preference; it only signals through
        // notifyChange().
        return ""
    }
}
