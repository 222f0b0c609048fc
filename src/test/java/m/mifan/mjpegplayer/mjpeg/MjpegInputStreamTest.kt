package m.mifan.mjpegplayer.mjpeg

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MjpegInputStreamTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun splitsFramesBetweenMarkersAndEndsWithEmptyFrame() {
        val frame1 = bytes(0xFF, 0xD8, 1, 0xFF, 0x00, 2, 0xFF, 0xD9)
        val frame2 = bytes(0xFF, 0xD8, 3, 0xFF, 0xD9)
        val part = "--b\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()
        val stream = MjpegInputStream(ByteArrayInputStream(part + frame1 + part + frame2 + part + bytes(0xFF, 0xD8, 4)))
        assertArrayEquals(frame1, stream.getFrame())
        assertArrayEquals(frame2, stream.getFrame())
        // A cut-off frame at the end of the stream gives an empty frame, which the player skips.
        assertEquals(0, stream.getFrame().size)
    }

    @Test
    fun frameHeaderKeepsAnEmbeddedThumbnailInsideTheFrame() {
        // An EXIF thumbnail (FF D8 .. FF D9) comes before the frame's own header (FF C0).
        val frame = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0xFF, 0xD8, 9, 0xFF, 0xD9, 0xFF, 0xC0, 7, 0xFF, 0xD9)
        assertArrayEquals(frame, MjpegInputStream(ByteArrayInputStream(bytes(0, 0) + frame)).getFrame(true))
        assertEquals(9, MjpegInputStream(ByteArrayInputStream(frame)).getFrame().size)
    }
}
