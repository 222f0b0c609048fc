/*
 * Opens an HTTP connection to a URL and returns its response body stream, disconnecting when
 * opening fails.
 */
package m.mifan.rtspclient.mjpeg

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpProtocol {
    @Throws(IOException::class)
    fun openInputStream(url: String, timeOut: Int): InputStream {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // The timeout covers only connecting; reading inputStream sends the request.
            connection.setConnectTimeout(timeOut)
            return connection.inputStream
        } catch (e: Exception) {
            if (connection != null) {
                connection.disconnect()
            }
            throw e
        }
    }
}
