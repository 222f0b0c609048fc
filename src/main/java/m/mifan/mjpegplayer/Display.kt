/*
 * Passes a Surface and each Bitmap to native functions of the "display" library, which the
 * companion object loads once; the Boolean and Int results of the native set and draw calls are
 * dropped.
 */
package m.mifan.mjpegplayer

import android.graphics.Bitmap
import android.view.Surface

class Display {
    fun setSurface(surface: Surface) {
        setSurfaceFromJNI(surface)
    }

    fun drawBitmap(bitmap: Bitmap) {
        drawBitmapFromJNI(bitmap)
    }

    fun releaseSurface() {
        releaseSurfaceFromJNI()
    }

    companion object {
        init {
            System.loadLibrary("display")
        }
    }

    private external fun setSurfaceFromJNI(surface: Surface): Boolean

    private external fun drawBitmapFromJNI(bitmap: Bitmap): Int

    private external fun releaseSurfaceFromJNI()
}
