package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

/**
 * JPEG marker codes; each marker is 0xFF followed by one of these bytes.
 */
private const val SMARK = 0xD8
private const val EMARK = 0xD9
private const val MARK = 0xFF
private const val CMARK = 0xC0

/**
 * Splits a stream of JPEG frames (MJPEG over HTTP, or the frames of an MJPEG AVI file) into
 * single frames, from one start marker (FF D8) to the next end marker (FF D9).
 */
class MjpegInputStream(private val inputStream: InputStream) : InputStream() {
    private val buffer = ByteArrayBuffer(64 * 1024)

    override fun read(): Int = inputStream.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = inputStream.read(b, off, len)

    override fun close() = inputStream.close()

    /**
     * Returns the next whole frame, or an empty array when the stream ends first.
     * With frameHeader an end marker counts only after the frame header (FF C0), so the end of an
     * embedded thumbnail does not end the frame.
     */
    @Throws(IOException::class)
    fun getFrame(frameHeader: Boolean = false): ByteArray {
        buffer.reset()
        var last = -1
        var b = read()
        while (b != -1 && !(last == MARK && b == SMARK)) {
            last = b
            b = read()
        }
        if (b == -1) return ByteArray(0)
        buffer.write(MARK)
        buffer.write(SMARK)
        var header = !frameHeader
        last = -1
        while (true) {
            b = read()
            if (b == -1) return ByteArray(0)
            buffer.write(b)
            if (last == MARK) {
                if (b == CMARK) header = true
                else if (b == EMARK && header) return buffer.toByteArray()
            }
            last = b
        }
    }

    /**
     * Closes the source, which also ends a read blocked on another thread.
     */
    fun release() {
        try {
            inputStream.close()
        } catch (ignore: IOException) {
        }
    }
}
