package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

/**
 * Opens the stream of a source URL for the players. Null means no stream could be opened.
 */
interface InStreamDelegate {
    @Throws(IOException::class)
    fun getStream(url: String): InputStream?
}
