package m.mifan.acase.core

/**
 * key is one of the CASE_MODE_* values (-1 = none), value the device's own mode name.
 */
data class WorkMode(val key: Int = CASE_MODE_NONE, val value: String = "")
