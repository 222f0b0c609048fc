/*
 * Base activity that registers each instance with BaseAppManager when it is created and
 * unregisters it when it finishes or is destroyed.
 */
package cn.renvofen.acase.ui.camera

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cn.renvofen.acase.ui.BaseAppManager

/**
 * 基于 AppCompatActivity 的基类
 */
open class BaseAppCompatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //添加到Activity管理
        BaseAppManager.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        //从Activity管理中移除
        BaseAppManager.removeActivity(this)
    }

    /**
     * Unregisters as soon as finishing starts, while onDestroy covers destruction without finish,
     * so removal can run twice for one instance.
     */
    override fun finish() {
        super.finish()
        //从Activity管理中移除
        BaseAppManager.removeActivity(this)
    }

}
