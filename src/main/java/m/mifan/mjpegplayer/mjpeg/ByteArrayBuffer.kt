/*
 * Growable byte buffer that appends single bytes or array slices and returns a copy of the bytes
 * written so far; reset only rewinds the count, so the array is neither shrunk nor cleared and is
 * reused.
 */
package m.mifan.mjpegplayer.mjpeg

import java.util.Arrays

class ByteArrayBuffer(size: Int) {
    private var buf: ByteArray = ByteArray(size)
    private var count: Int = 0

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    private fun grow(minCapacity: Int) {
        val oldCapacity = buf.size
        // Doubles the capacity (64 KiB becomes 128 KiB) but takes minCapacity when doubling is
        // still short; comparing by subtraction keeps the checks right when a value overflows.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        val resultCapacity =
            if (newCapacity - (Integer.MAX_VALUE - 8) > 0) hugeCapacity(minCapacity) else newCapacity
        buf = Arrays.copyOf(buf, resultCapacity)
    }

    @Throws(OutOfMemoryError::class)
    private fun hugeCapacity(minCapacity: Int): Int = when {
        minCapacity < 0 -> throw OutOfMemoryError()
        minCapacity > Integer.MAX_VALUE - 8 -> Integer.MAX_VALUE
        else -> Integer.MAX_VALUE - 8
    }

    fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count] = b.toByte()
        count++
    }

    fun write(b: ByteArray, off: Int, len: Int) {
        // Rejects any slice that falls outside b.
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0) {
            throw IndexOutOfBoundsException()
        }
        ensureCapacity(count + len)
        System.arraycopy(b, off, buf, count, len)
        count += len
    }

    fun reset() {
        count = 0
    }

    fun toByteArray(): ByteArray = Arrays.copyOf(buf, count)

    fun size(): Int = count
}
