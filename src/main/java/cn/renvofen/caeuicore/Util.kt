package cn.renvofen.caeuicore

/**
 * 把秒转成字符串 hh:mm:ss格式
 * @param se 秒数
 * @return String 时间文本：1-2个单位显示：mm:ss，>=3个单位显示：hh:mm:ss
 */
fun formatTimeOptionalHours(se: Int): String {
    val hours: Int = se / 3600
    val minutes: Int = se % 3600 / 60
    val seconds: Int = se % 60

    // Hours appear only when non-zero: 3725 gives 01:02:05, 125 gives 02:05.
    return if(hours > 0) String.format("%02d:%02d:%02d", hours, minutes, seconds) else String.format("%02d:%02d", minutes, seconds)
}

fun formatTime(se: Int): String {
    val hours: Int = se / 3600
    val minutes: Int = se % 3600 / 60
    val seconds: Int = se % 60

    // Always three fields, and hours are not capped at 24; 90000 gives 25:00:00.
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * 获取时分秒数组
 * @param se 秒数
 * @return IntArray 0：时 1：分 2：秒
 */
fun getFormatTimeArray(se: Int) = intArrayOf(se / 3600, se % 3600 / 60, se % 60)
