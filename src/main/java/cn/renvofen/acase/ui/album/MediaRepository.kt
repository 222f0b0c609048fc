/*
 * Queries MediaStore for images and videos whose file path starts with a given directory, and
 * returns them newest first as MediaItem values. Each public getter picks a content URI and a
 * query type. The private query turns that type into a column list and a selection, reads every
 * cursor row into a MediaItem, and then closes the cursor. observeMediaChange is separate: the
 * first time it is called, it registers one ContentObserver on both the video and the image
 * collections, and its callbacks only print the change.
 */
package cn.renvofen.acase.ui.album

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore

/**
 * These values choose the projection and selection in query; with QUERY_TYPE_ALL, whether each row
 * is a video is read from its media_type column.
 */
internal const val QUERY_TYPE_ALL = 1
internal const val QUERY_TYPE_VIDEO = 2
internal const val QUERY_TYPE_IMAGE = 3

/**
 * Newest first, since date_added grows with each insert.
 */
internal const val SORT_ORDER = "date_added desc"
/**
 * Used only with the Files URI, whose rows are not limited to media; the media_type clause keeps
 * only images and videos.
 */
internal const val SELECTION =
	"_data like ? AND (media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" +
			" OR media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"

class MediaRepository(private val context: Context) {

	private var index = 0

	private var mediaChangeObserver: ContentObserver? = null

	fun observeMediaChange() {
		// The null check means repeated calls register the observer only once.
		if (mediaChangeObserver == null) {
			mediaChangeObserver = object : ContentObserver(null) {
				override fun onChange(selfChange: Boolean) {
					super.onChange(selfChange)
					println("============observeMediaChange1：selfChange=${selfChange}")
				}

				override fun onChange(selfChange: Boolean, uri: Uri?) {
					super.onChange(selfChange, uri)
					println("============observeMediaChange2：selfChange=${selfChange}  ,uri=${uri}")

				}
			}
			// Passing true also reports changes to individual item URIs below the collection URI.
			context.contentResolver.registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				true,
				mediaChangeObserver!!
			)
			context.contentResolver.registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				true,
				mediaChangeObserver!!
			)
		}
	}

	fun getAllMedia(path: String): List<MediaItem> = query(
		context,
		MediaStore.Files.getContentUri("external"),
		path,
		QUERY_TYPE_ALL
	)

	fun getImages(path: String): List<MediaItem> = query(
		context,
		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		path,
		QUERY_TYPE_IMAGE
	)

	fun getVideos(path: String): List<MediaItem> = query(
		context,
		MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		path,
		QUERY_TYPE_VIDEO
	)

	@Suppress("DEPRECATION")
	private fun query(
		context: Context,
		uri: Uri,
		dir: String,
		type: Int
	): List<MediaItem> {
		// The first four columns must stay in this order, because they are read by position below;
		// size and duration differ in position between projections, so they are looked up by name.
		val projection = when (type) {
			QUERY_TYPE_ALL -> arrayOf(
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_ADDED,
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.MEDIA_TYPE
			)
			QUERY_TYPE_VIDEO -> arrayOf(
				MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.DATE_ADDED,
				MediaStore.Video.VideoColumns.DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DURATION,
				MediaStore.Video.VideoColumns.SIZE
			)
			else -> arrayOf(
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DATE_ADDED,
				MediaStore.Images.ImageColumns.DISPLAY_NAME,
				MediaStore.Images.ImageColumns.SIZE
			)
		}
		// The directory is a prefix, so "/sdcard/DCIM" becomes "/sdcard/DCIM%" and also matches
		// files in subfolders; an empty directory becomes "%" and matches every file.
		val selectionArgs = arrayOf("$dir%")
		// The image and video URIs already hold only one kind of media, so only the path filter is
		// needed.
		val selection = if (type == QUERY_TYPE_ALL) SELECTION else "_data like ?"

		val cursor =
			context.contentResolver.query(uri, projection, selection, selectionArgs, SORT_ORDER)
				?: return emptyList()
		return buildList {
			// Starts true for video queries and false for image queries; for QUERY_TYPE_ALL it is
			// reset on every row. duration stays 0 unless videos are queried.
			var media = type == QUERY_TYPE_VIDEO
			var duration = 0

			try {
				val idIndex = cursor.getColumnIndex(projection[0])
				val dataIndex = cursor.getColumnIndex(projection[1])
				val dateAddedIndex = cursor.getColumnIndex(projection[2])
				val displayNameIndex = cursor.getColumnIndex(projection[3])
				val sizeIndex = cursor.getColumnIndex("_size")

				while (cursor.moveToNext()) {
					val id = cursor.getLong(idIndex)
					val path = cursor.getString(dataIndex)
					val dateAdded = cursor.getLong(dateAddedIndex)
					val displayName = cursor.getString(displayNameIndex)
					val size = cursor.getLong(sizeIndex)

					if (type == QUERY_TYPE_ALL) {
						// The media_type column exists only in the QUERY_TYPE_ALL projection.
						media = cursor.getInt(cursor.getColumnIndex("media_type")) ==
								MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
					}
					if (type == QUERY_TYPE_VIDEO) {
						duration = cursor.getInt(cursor.getColumnIndex("duration"))
					}

					// The row id is appended to the collection URI that was queried, for example
					// id 42 on the video URI gives that URI ending in /42.
					val contentUri = ContentUris.withAppendedId(uri, id)
					// date_added is stored in seconds
					val date = dateAdded * 1000

					add(MediaItem(contentUri, path, displayName, size, date, duration, media))
				}
			} catch (e: Exception) {
			} finally {
				// Runs whether the loop finishes or throws; rows added before a failure stay in
				// the returned list.
				try {
					cursor.close()
				} catch (e: Exception) {
				}
			}
		}
	}

	/**
	 * @param duration 对视频有效
	 */
	data class MediaItem(
		val uri: Uri,
		val path: String,
		val name: String,
		val length: Long,
		val date: Long,
		val duration: Int,
		val isVideo: Boolean,
	)
}
