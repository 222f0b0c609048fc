package m.mifan.acase.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP GET client of the camera API. The request is link?params (link alone when params is empty);
 * the reply body text goes through a Converter. Errors are thrown to the caller.
 */
class HttpProtocol(retryOnConnectionFailure: Boolean) {

    interface Converter<T> {
        fun onConvert(content: String?): T
    }

    class StringConverter : Converter<String> {
        override fun onConvert(content: String?): String = content ?: ""
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(retryOnConnectionFailure)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Blocking. A reply that is not 2xx is converted from null.
     */
    fun <T> get(link: String, params: String, converter: Converter<T>): T {
        val url = if (params.isEmpty()) link else "$link?$params"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            return converter.onConvert(if (response.isSuccessful) response.body?.string() else null)
        }
    }

    fun <T> getAsync(link: String, params: String, converter: Converter<T>): Deferred<T> =
        scope.async { get(link, params, converter) }

    /**
     * Cancels running calls and closes idle connections.
     */
    fun release() {
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }
}
