/*
 * Plain holder for a title, min, max and cmd, all kept as strings.
 */
package cn.renvofen.caeuicore.preferences

class TimeSetItem(val title: String,
                  val min: String,
                  val max: String,
                  val cmd: String)
