/*
 * Base class for one settings row: title, key, summary, flags, a value string and a change
 * listener. Subclasses override onClick, copy/restore and getSetValue. notifyChange hands this
 * item to changeEvent, and its second argument tells the listener whether the change was a
 * restore.
 */
package cn.renvofen.caeuicore.preferences

open class Preference() {
    open var title: String = ""
    var key: String = ""
    open var summary: String = ""
    var enable = true
    var setting = false
    open var isClickable = false
    var tag: String = ""
    /**
     * While this is null, notifyChange does nothing.
     */
    open var changeEvent: PreferenceChangeEvent? = null

    constructor(title: String, key: String = "") : this() {
        this.title = title
        this.key = key
    }

    // 开始设置值，设置值过程中不允许点击
    fun beginSetting() {
        setting = true
    }

    // 设置值完成
    fun completeSetting() {
        setting = false
    }

    open fun getSetValue(): String = ""

    // 点击事件
    open fun onClick(viewDelegate: PreferenceViewDelegate){
        // The default click only asks the delegate to redraw this item.
        viewDelegate.updatePreference(this)
    }
    open fun onClick(viewDelegate: PreferenceViewDelegate, value: Int){
        viewDelegate.updatePreference(this)
    }

    // 通知当前项有改变
    open fun notifyChange(restore: Boolean = false) {
        // The restore flag is passed as the listener's cancel argument.
        changeEvent?.onPreferenceChange(this, restore)
    }

    // 恢复数据
    open fun restore() {}

    // 备份数据
    open fun copy() {}

    interface PreferenceChangeEvent {
        // 有项的值改变
        fun onPreferenceChange(preference: Preference, cancel: Boolean)
    }
}
