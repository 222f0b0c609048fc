/*
 * Decodes a local MJPEG stream file, named by the Uri's path, into a Glide Bitmap resource. It
 * reads one frame, decodes the frame bytes with BitmapFactory and wraps the result with the bitmap
 * pool.
 */
package cn.renvofen.caeuicore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class MjpegAviDecoder(private val bitmapPool: BitmapPool) : ResourceDecoder<Uri, Bitmap> {
    override fun decode(
        source: Uri,
        width: Int,
        height: Int,
        options: Options
    ): Resource<Bitmap>? {
        // 从本地文件获取一帧位图
        var inputStream: InputStream = FileInputStream(File(source.path))
        inputStream = MjpegInputStream(inputStream)

        val opt = BitmapFactory.Options()
        opt.outWidth = width
        opt.outHeight = height
        val bitmap = try {
            val buffer = inputStream.getFrame(true)
            BitmapFactory.decodeByteArray(buffer, 0, buffer.size, opt)
        } finally {
            inputStream.release()
        }

        // When BitmapFactory cannot decode the frame it returns null, and obtain then returns
        // null, which Glide treats as a failed decode.
        return BitmapResource.obtain(bitmap, bitmapPool)
    }

    /**
     * Claims every Uri it is offered, without checking scheme or file type.
     */
    override fun handles(source: Uri, options: Options): Boolean {
        return true
    }
}
