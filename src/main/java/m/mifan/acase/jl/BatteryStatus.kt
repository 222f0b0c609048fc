/*
 * Converts a battery level into a percentage with 3 as full: 1 gives 33, 2 gives 67, and 0 or less
 * gives 0.
 */
package m.mifan.acase.jl

data class BatteryStatus(val Level: Int) {
    fun getPower() = if (Level > 0) Math.round(Level / 3.0F * 100) else 0
}
