// Stand-in for Android's media provider, which Robolectric lacks (see the class comment).
package mediastore

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import java.io.File

/**
 * Stand-in for the system media provider (authority "media"), which Robolectric lacks: one files table
 * filled as the media scanner would, the images/video/file collections read from it, and the Android 11+
 * delete request, answered by the test in the user's place through approveDeleteRequest().
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private var deleteRequest: List<Uri> = emptyList()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, _display_name TEXT, _size INTEGER, duration INTEGER, media_type INTEGER)")
        return true
    }

    /** Puts a file as the scanner does: path, name, size, date added (seconds), 1 image / 3 video. */
    fun scan(file: File, dateAdded: Long) {
        val video = file.name.endsWith(".avi")
        db.insert("files", null, ContentValues().apply {
            put("_data", file.absolutePath); put("_display_name", file.name); put("_size", file.length())
            put("date_added", dateAdded); put("duration", 0); put("media_type", if (video) 3 else 1)
        })
    }

    private fun where(uri: Uri, selection: String?): String {
        val s = uri.pathSegments
        val parts = listOfNotNull(
            selection?.let { "($it)" },
            when (s[1]) { "images" -> "media_type = 1"; "video" -> "media_type = 3"; else -> null },
            s.last().toLongOrNull()?.let { "_id = $it" })
        return parts.joinToString(" AND ").ifEmpty { "1" }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("files", projection, where(uri, selection), args, null, null, sort)

    /** Deletes the rows and their files, as the system does once the user allows it. */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        query(uri, arrayOf("_data"), selection, args, null).use { while (it.moveToNext()) File(it.getString(0)).delete() }
        return db.delete("files", where(uri, selection), args)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        deleteRequest = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = PendingIntent.getActivity(context, 0, Intent("stand-in.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", intent) }
    }

    /** The user taps Allow on the system delete dialog. */
    fun approveDeleteRequest() = deleteRequest.forEach { delete(it, null, null) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
