/*
 * Is the default InStreamDelegate: it opens the URL with HttpProtocol's openInputStream, passing
 * 5000 as the second argument.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

import m.mifan.rtspclient.mjpeg.HttpProtocol

class DefaultInStreamDelegate : InStreamDelegate {
    @Throws(IOException::class)
    override fun getStream(url: String): InputStream = HttpProtocol().openInputStream(url, 5000)
}
