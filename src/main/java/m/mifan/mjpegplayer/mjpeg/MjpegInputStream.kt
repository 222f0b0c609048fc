package m.mifan.mjpegplayer.mjpeg

/**
 * JPEG marker codes; each marker is 0xFF followed by one of these bytes.
 */
private const val SMARK = 0xD8
private const val EMARK = 0xD9
private const val MARK = 0xFF
private const val CMARK = 0xC0
