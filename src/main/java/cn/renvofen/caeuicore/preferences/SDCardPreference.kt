/*
 * A DialogPreference marked as MultiActionPreference; msg is passed before title to the parent.
 */
package cn.renvofen.caeuicore.preferences

class SDCardPreference(title: String, msg: String, key: String) : DialogPreference(msg, title, key),
    MultiActionPreference
