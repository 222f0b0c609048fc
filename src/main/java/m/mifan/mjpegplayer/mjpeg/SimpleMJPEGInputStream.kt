package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads the MJPEG stream one decoded frame at a time.
 */
class SimpleMJPEGInputStream(inputStream: InputStream) {
    private val frameStream = MjpegInputStream(BufferedInputStream(inputStream))

    /**
     * Null when the stream has ended or the frame does not decode.
     */
    @Throws(IOException::class)
    fun readMjpegFrame(): Bitmap? {
        val frame = frameStream.getFrame()
        if (frame.isEmpty()) return null
        return BitmapFactory.decodeByteArray(frame, 0, frame.size)
    }
}
