/*
 * Small helpers that format a count of seconds as clock text and convert between epoch
 * milliseconds and date strings using a SimpleDateFormat pattern. On bad input the date helpers
 * return an empty string or 0 instead of throwing.
 */
package m.mifan.acase.core

import java.text.SimpleDateFormat

fun formatTimeOptionalHours(se: Int): String {
    val h = se / 3600
    val m = se % 3600 / 60
    val s = se % 60
    // Hours appear only when nonzero: 3725 gives 01:02:05, while 125 gives 02:05.
    return if (h > 0)
        String.format("%02d:%02d:%02d", h, m,s)
    else String.format("%02d:%02d", m, s)
}
fun formatTime(se: Int): String {
    val h = se / 3600
    val m = se % 3600 / 60
    val s = se % 60
    return  String.format("%02d:%02d:%02d", h, m,s)
}
fun Long.format(pattern:String):String{
    return try {
        SimpleDateFormat(pattern).format(this)
    }catch (e:Exception){
        ""
    }
}

fun String?.toTimestamp(pattern: String): Long {
    if (this.isNullOrEmpty())return 0
    return try {
        SimpleDateFormat(pattern).parse(this.trim()).time
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
}

fun to(list: List<*>):String{
    return list.joinToString()
}
