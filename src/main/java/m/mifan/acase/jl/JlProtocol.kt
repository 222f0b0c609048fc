package m.mifan.acase.jl

const val API_HOST_IP_JL = "192.168.1.8"
const val JL_VIDEO_PREVIEW_URL = "http://$API_HOST_IP_JL:8221"

//一次性最多获取资源数
const val JL_MEDIA_FILE_PAGE_SIZE = 16
/**
 * Query prefixes. The media "fid" is appended to them verbatim.
 */
const val THUMB = "Storage?GetFileThumb="
const val DOWNLOAD = "Storage?Download="
const val JL_MEDIA_TYPE_VIDEO = "Video"
const val JL_MEDIA_TYPE_PHOTO = "Photo"
const val JL_MEDIA_TYPE_VIDEO_INT = 2
/**
 * The converter maps "t" == 1 to this value and every other "t" to the video value.
 */
const val JL_MEDIA_TYPE_PHOTO_INT = 1

const val JL_MEDIA_TYPE_ALL = "All"

const val JL_WORK_MODE_STORAGE = "Storage"
const val JL_WORK_MODE_VIDEO = "VideoCapture"
const val JL_WORK_MODE_PHOTO = "PhotoCapture"
const val JL_WORK_MODE_SETUP: String = "Setup"

/**
 * 录像停止
 */
const val EVENT_REC_STOP = 1

/**
 * 夜视模式开启
 */
const val EVENT_NIGHTMODE_OPEN = 2

/**
 * 夜视模式关闭
 */
const val EVENT_NIGHTMODE_CLOSE = 3

/**
 * 电池电量低
 */
const val EVENT_LOW_BATTERY = 6
