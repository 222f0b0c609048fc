/*
 * Registers with Glide a decoder that turns a Uri into a Bitmap from one MJPEG frame. It also
 * sends GlideUrl loading through an OkHttp client that runs one request at a time.
 */
package cn.renvofen.caeuicore

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream

/**
 * 自定义 Glide 加载器
 */
@GlideModule
class GlideLoader : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val bitmapPool = glide.bitmapPool
        // 设置解码器，将 mjpeg avi stream 格式转换为 Bitmap
        registry.append("Bitmap", Uri::class.java, Bitmap::class.java, MjpegAviDecoder(bitmapPool))

        // replace drops the existing GlideUrl-to-InputStream loaders, so URL loads go through this
        // OkHttp factory.
        registry.replace(
            GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(getOkHttpClient())
        )
        super.registerComponents(context, glide, registry)
    }

    private fun getOkHttpClient(): OkHttpClient {
        val client: OkHttpClient = OkHttpClient()

        // 设置最大并发请求数为 1
        client.dispatcher.maxRequests = 1

        return client
    }
}
