/*
 * Shows the camera preference list. The activity builds a PreferenceViewModel, hands itself to it
 * as the Event receiver, and binds the RecyclerView through setupPreferences. From then on the
 * view model drives the screen by calling the loading, message, list and enable-state methods,
 * which forward to the loading dialog, a centered toast or the PreferenceAdapter. Back presses go
 * to destroy(), and the activity finishes only when the view model calls onFinish.
 */
package cn.renvofen.acase.ui.camera.preferences

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.acase.R
import cn.renvofen.acase.centeredToast
import cn.renvofen.acase.ui.camera.CameraActivity
import cn.renvofen.caeuicore.preferences.Preference
import cn.renvofen.caeuicore.preferences.PreferenceAdapter
import cn.renvofen.caeuicore.preferences.setupPreferences

class PreferencesActivity : CameraActivity(), PreferenceViewModel.Event {
    private lateinit var viewModel: PreferenceViewModel
    private lateinit var adapter: PreferenceAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.colorPrimary)
        setContentView(R.layout.activity_preferences)
        setSupportActionBar(findViewById(R.id.viewToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.viewToolbar)!!.setNavigationOnClickListener {
            onBackPressed()
        }
        val viewModelCls = PreferenceViewModel::class.java
        // getConstructor needs a public constructor taking exactly (LifecycleOwner, Context), or
        // it throws NoSuchMethodException, so the view model's constructor signature must stay in
        // step with this lookup.
        val constructor = viewModelCls.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        )
        viewModel = constructor.newInstance(this, this)
        viewModel.init(this)
        val viewRecycler = findViewById<RecyclerView>(R.id.viewRecyclerView)
        adapter = viewRecycler!!.setupPreferences(viewModel)
    }

    /**
     * Reads the lateinit viewModel, so this throws if called before onCreate has assigned it.
     */
    override fun getLostTips(): Int {
        return viewModel.customTips
    }

    override fun onLoadPreferences(list: List<Preference>) {
        adapter.submitList(list)
    }

    override fun onPreferenceEnableUpdate(key: String, enable: Boolean) {
        adapter.setPreferenceEnable(key, enable)
    }

    override fun onFinish() {
        finish()
    }

    override fun onLoading(work: Boolean) {
        if (work) {
            loadingDialog.show()
        } else {
            loadingDialog.hide()
        }
    }

    override fun onShowLoading(work: Boolean, message: Int) {
        if (work) {
            loadingDialog.show(message)
        } else {
            loadingDialog.hide()
        }
    }

    override fun onShowMessage(msg: Int) {
        centeredToast(msg)
    }

    /**
     * super is not called, so a back press alone does not close the screen; the view model
     * decides, and closing happens only through onFinish.
     */
    override fun onBackPressed() {
        viewModel.destroy()
    }
}
