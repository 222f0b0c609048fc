package m.mifan.acase.core

/**
 * capacity is the camera's level 0..3 (3 = full).
 */
data class BatteryInfo(val capacity: Int, val charging: Boolean)
