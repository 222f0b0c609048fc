@file:JvmName("MediaRepositoryKt")

package cn.renvofen.acase.ui.album

import android.provider.MediaStore

internal const val QUERY_TYPE_ALL = 1
internal const val QUERY_TYPE_VIDEO = 2
internal const val QUERY_TYPE_IMAGE = 3

/**
 * Newest rows come first.
 */
internal const val SORT_ORDER = "date_added desc"
/**
 * This takes one prefix argument and keeps only image or video rows.
 */
internal const val SELECTION =
	"_data like ? AND (media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" +
			" OR media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
