package cn.renvofen.caeuicore.album

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object MediaIntentHelper {

    /**
     * The MediaStore content uri of a scanned file, found by its path; null when the media store
     * has no row for it.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getUri(context: Context, path: String): Uri? {
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE),
            "${MediaStore.Files.FileColumns.DATA} = ?",
            arrayOf(path),
            null
        )?.use {
            if (it.moveToFirst()) {
                val collection = if (it.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                return ContentUris.withAppendedId(collection, it.getLong(0))
            }
        }
        return null
    }
}
