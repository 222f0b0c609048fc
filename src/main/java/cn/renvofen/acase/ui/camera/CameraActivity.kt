/*
 * Base screen for photo and video capture that closes itself when CaseManager reports empty or a
 * low-battery event is broadcast, and shows toasts only while resumed. Low-battery observers sit
 * in a static list: each instance adds its observer in onCreate and removes it in onDestroy.
 * Touch-down events that arrive within 300 ms of the last accepted one are dropped unless a
 * subclass returns false from hasFastClick.
 */
package cn.renvofen.acase.ui.camera

import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent

import cn.renvofen.acase.R
import cn.renvofen.acase.createLoadingDialog
import cn.renvofen.caeuicore.toast

import kotlin.LazyThreadSafetyMode

import m.mifan.acase.core.CaseManager

/**
 * 照相 - 视频拍摄界面
 */
open class CameraActivity : BaseAppCompatActivity() {

    /**
     * 指示Activity是否可见
     */
    private var isActivityVisible = false

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    /**
     * 加载进度对话框
     */
    protected val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        // Created on first access without locking, so it is meant for single-thread use.
        createLoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 添加观察者账户，之后每次发送通知都是执行
        observerList.add(lowBatteryObserver)
        // 增加设备监听，如果设备丢失则返回
        CaseManager.addOnCaseChangeListener(this) {
            if (CaseManager.isEmpty()) {
                var lostTips = getLostTips()
                // -1 means the subclass gave no text, so the default lost-device string is used.
                if (lostTips == -1) {
                    lostTips = R.string.case_ui_core_lost_device
                }
                if (isActivityVisible) {
                    toast(lostTips)
                }
                onDisconnect()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 移除当前界面的观察者
        observerList.remove(lowBatteryObserver)
    }

    /**
     * 获取提示文本，默认为设备丢失
     */
    protected open fun getLostTips() = -1

    /**
     * 断连回调
     * 之后会执行 finish（）
     */
    protected open fun onDisconnect() {}

    /**
     * 默认情况为true
     */
    protected open fun hasFastClick(): Boolean = true

    /**
     * 记录上一次点击的时间
     */
    private var lastClickTime = 0L

    /**
     * 重写 dispatchTouchEvent
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // Only accepted taps update lastClickTime. For example, with taps at 1000, 1200 and
            // 1350 ms, the second gives 200 ms and is dropped, and the third gives 350 ms and
            // passes.
            if ((System.currentTimeMillis() - lastClickTime) < 300
                && hasFastClick()
            ) {
                // 快速点击,则不执行事件，返回为 false
                return false
            } else {
                lastClickTime = System.currentTimeMillis()  // 记录本次点击时间
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 低电量监听
     */
    private val lowBatteryObserver: () -> Unit = {
        if (isActivityVisible) toast(R.string.tips_battery_low, Gravity.CENTER)
        finish()
    }

    /**
     * 伴生对象
     */
    companion object {

        /**
         * 事件集合
         */
        private val observerList = arrayListOf<() -> Unit>()

        /**
         * 低电量时发送通知
         * 注册的界面可以监听
         */
        fun sendLowBatteryEvent() {
            // 遍历集合中的事件并执行
            observerList.forEach {
                // Runs each registered observer, so every live instance finishes, whether it is
                // visible or not.
                it()
            }
        }
    }
}
