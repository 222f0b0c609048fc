/*
 * Gives view models access to the case held by CaseManager, reading CaseManager.activeCase on
 * every access of case rather than keeping a copy.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.getWifiRouteAddress

open class CaseViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(
        lifecycleOwner,
        context
    ) {

    val case: Case get() = CaseManager.activeCase

    protected fun setActiveCase(chip: Chip) {
        CaseManager.setCaseInstance(chip)
    }

    /**
     * Returns a Chip, not a Boolean. The result is Chip.None when no route address is found or
     * when getChip yields null.
     */
    protected fun isConnectionTargetWifi(checkConnected: Boolean = true) =
        context.getWifiRouteAddress(checkConnected)?.let { CaseManager.getChip(it) } ?: Chip.None
}
