package cn.renvofen.caeuicore.preferences

/**
 * One choice of a list setting: name is the caption shown, value the string sent (its index).
 */
data class Entry(val name: String, val value: String)
