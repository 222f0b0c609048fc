/*
 * Base bottom sheet that wraps a subclass's content layout in a shared frame with close and done
 * buttons and a title. onCreate inflates the frame, inflates contentLayout() into it, wires the
 * buttons, and applies the stored title and the fullLayout() sizing. Pressing done calls
 * getResult() and hands the result to the callback set by setDoneButtonClickEvent; subclasses may
 * override that step.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import cn.renvofen.caeuicore.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

abstract class BottomSettingsDialog<T>(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {
    private var doneClickEvent: ((BottomSettingsDialog<*>, T) -> Unit)? = null

    /**
     * fullLayout() codes: 0 leaves the sheet alone, any other value stretches it to full height,
     * and FULL_LAYOUT_ALL also expands it.
     */
    protected val FULL_LAYOUT_HALF = 1
    protected val FULL_LAYOUT_ALL = 2


    /**
     * Kept so a title set before show() still reaches the title view in onCreate.
     */
    protected var _title: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.dialog_bottom_settings)

        // 通过LayoutInflater将contentLayout加载到contentView中
        val contentLayoutId = contentLayout()
        // A subclass returning -1 makes onCreate throw IllegalArgumentException.
        if (contentLayoutId == -1) {
            throw IllegalArgumentException(
                "contentLayout 不可用"
            )
        }
        val inflater = LayoutInflater.from(context)
        val contentView = findViewById<LinearLayout>(R.id.contentView)
        // The contentView container exists only after setContentView above, so this inflation must
        // follow it.
        inflater.inflate(contentLayoutId, contentView, true)

        super.onCreate(savedInstanceState)

        // 初始化关闭按钮
        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        closeButton!!.setOnClickListener {
            // Close goes through the back-press path instead of dismissing directly.
            onBackPressed()
        }

        // 初始化完成按钮
        val doneButton = findViewById<ImageButton>(R.id.doneButton)
        doneButton!!.setOnClickListener {
            doneButtonClickEvent()
        }

        // 初始化标题文本
        val titleView = findViewById<TextView>(R.id.titleView)
        titleView!!.text = _title

        // 设置高度固定
        val fullLayout = fullLayout()
        when (fullLayout) {
            0 -> return
            else -> {
                // design_bottom_sheet is the Material container of the sheet; if it is absent, the
                // sizing is skipped.
                val bottomSheet = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    val layoutParams = bottomSheet.layoutParams
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    bottomSheet.layoutParams = layoutParams

                    if (fullLayout == FULL_LAYOUT_ALL) {
                        val behavior = BottomSheetBehavior.from(bottomSheet)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
                return
            }
        }
    }

    // 对话框内容区域
    abstract fun contentLayout(): Int

    protected open fun fullLayout(): Int {
        return 0
    }

    abstract fun getResult(): T

    // Views of this dialog's own layouts are looked up as non-null; a missing id still gives null.
    @Suppress("UNCHECKED_CAST")
    override fun <V : View> findViewById(id: Int): V = super.findViewById<V>(id) as V

    // 完成按钮点击事件
    fun setDoneButtonClickEvent(doneClickEvent: (BottomSettingsDialog<*>, T) -> Unit): BottomSettingsDialog<*> {
        this.doneClickEvent = doneClickEvent
        return this
    }
    protected fun hideDoneButton() {

        findViewById<ImageButton>(cn.renvofen.caeuicore.R.id.doneButton)?.apply {
            visibility = View.INVISIBLE
        }
    }

    /**
     * Changes the view only, leaving _title as it was.
     */
    protected open fun setTitleByInternal(title: String) {

        findViewById<TextView>(R.id.titleView)!!.apply { text = title }
    }

    // 对话框标题
    fun setTitle(title: String): BottomSettingsDialog<*> {

        this._title = title

        findViewById<TextView>(R.id.titleView)?.apply { text = _title }
        return this
    }

    /**
     * Open so subclasses can add work around the callback, as PeriodPreferenceDialog does.
     */
    open fun doneButtonClickEvent() {
        // getResult() runs only when a callback is set.
        this.doneClickEvent?.invoke(this, getResult())
    }

}
