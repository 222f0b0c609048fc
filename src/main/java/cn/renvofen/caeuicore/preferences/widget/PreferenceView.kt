/*
 * A FrameLayout row that inflates item_preference and binds one Preference to it. Assigning
 * preference, directly or through updatePreference, refreshes the enabled look, the title, the
 * optional summary, a more-icon for multi-action preferences and a switch for switch preferences.
 * Clicks on the row are forwarded to the bound preference's onClick with this view as the
 * argument.
 */
package cn.renvofen.caeuicore.preferences.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.isGone
import androidx.core.view.isVisible

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.MultiActionPreference
import cn.renvofen.caeuicore.preferences.Preference
import cn.renvofen.caeuicore.preferences.PreferenceViewDelegate
import cn.renvofen.caeuicore.preferences.SwitchPreference

import kotlinx.android.synthetic.main.item_preference.view.*

/**
 * A PreferenceView shows preference information on the UI.
 */
class PreferenceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), PreferenceViewDelegate {
    // Assigning null keeps the reference but leaves the previous UI as it was; only a non-null
    // value rebinds the row.
    var preference: Preference? = null
        set(value) {
            field = value
            value?.let {
                setPreferenceEnable(it.enable)
                viewIconMore.isVisible = it is MultiActionPreference
                titleView.text = it.title
                // An empty summary hides the summary view entirely, so no blank second line is
                // drawn.
                if (it.summary.isNotEmpty()) {
                    summaryView.isVisible = true
                    summaryView.text = it.summary
                } else {
                    summaryView.isGone = true
                }

                switchView.isVisible = it is SwitchPreference
                // The switch state is written only for a SwitchPreference; other rows keep the
                // switch hidden.
                if (it is SwitchPreference) {
                    switchView.isChecked = it.isChecked
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true)
        // Resolves the theme's selectableItemBackground so the row shows press feedback; the
        // TypedArray is recycled once the drawable is read.
        val typedArray =
            context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        background = typedArray.getDrawable(0)
        typedArray.recycle()
        isClickable = true
        setOnClickListener {
            preference?.onClick(this)
        }
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    override fun getView(): View {
        return this
    }


    /**
     * change alpha, enabled state and clickability
     */
    fun View.setPreferenceEnable(enable: Boolean) {
        // A disabled row is drawn at 0.2 alpha. Because isEnabled and isClickable become false,
        // its click listener no longer reaches preference.onClick.
        alpha = if (enable) 1.0f else 0.2F
        isEnabled = enable
        isClickable = enable
    }
}
