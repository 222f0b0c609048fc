/*
 * A boolean preference that sends onValue when checked and offValue when not; by default these are
 * "0" and "1". A click snapshots the state, flips it, redraws and notifies, and restore() undoes
 * the flip.
 */
package cn.renvofen.caeuicore.preferences

open class SwitchPreference(
    val onValue: String = "0",
    val offValue: String = "1",
    var isChecked: Boolean,
) : Preference() {

    private var copyChecked = isChecked
    var associateKey: Array<String> = emptyArray()

    override fun restore() {
        super.restore()
        isChecked = copyChecked
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyChecked = isChecked
    }

    override fun getSetValue(): String {
        return if (isChecked) onValue else offValue
    }


    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        // The snapshot is taken before the flip, so restore() returns to the state before this
        // click.
        copy()
        isChecked = !isChecked
        super.onClick(viewDelegate)
        notifyChange()
    }
}
