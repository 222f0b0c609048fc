/*
 * Builds Media entries from a camera file-page reply, copying the raw text into JLFileResponse
 * first. Thumbnail and download links are thumbUrl or downloadUrl followed by each file's fid.
 */
package m.mifan.acase.jl

import java.text.SimpleDateFormat

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media

import org.json.JSONObject

class JlMediaFileResponseConverter(
    private val thumbUrl: String,
    private val downloadUrl: String
) :
    HttpProtocol.Converter<List<Media>> {

    /**
     * Unpacks a packed date-time. The high 16 bits hold the year offset from 1980 (7 bits), the
     * month (4 bits) and the day (5 bits). The low 16 bits hold the hour (5 bits), the minute (6
     * bits) and the seconds halved (5 bits), so a low half of (14 shl 11) or (30 shl 5) or 10
     * reads as 14:30:20. The result is parsed in the default time zone.
     */
    private fun Int.toUTCTime(): Long {
        val date = this and (0xffff.inv())
        val time = this and 0xffff
        val d: String = String.format(
            "%s%02d%02d%02d%02d%02d",
            1980 + ((date shr 16) shr 9),
            ((date shr 16) and 0x1E0) shr 5, (date shr 16) and 0x1F,
            time shr 11, (time and 0x7E0) shr 5, (time and 0x1F) * 2
        )
        return dateFormat.parse(d).time
    }

    override fun onConvert(content: String?): List<Media> = if (content == null)
        emptyList()
    else {
        JLFileResponse.put(content)
        val list = mutableListOf<Media>()
        try {
            JSONObject(content).optJSONArray("fs")?.apply {
                val len = length()
                // Each item is inserted at index 0, which reverses the array order, so the last
                // listed file comes first.
                if (len > 0) repeat(len) { index ->
                    optJSONObject(index)?.also { item ->
                        list.add(0, item.toMedia())
                    }
                }
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList<Media>()
        }
    }

    /*
dt: 12755
fid: "/170708_15050300029_000054_155H_5_p.jpg"
n: "15050300029_000054_155H_5_p.jpg"
s: 4880388
t: 1
keep: 0
lgt: 0
lkt: 0
     */
    private fun JSONObject.toMedia(): Media {
         return Media().also {
            it.date = optInt("dt").toUTCTime()
            it.size = optLong("s")
            val fid = optString("fid")
            it.thumbUrl = thumbUrl + fid
            it.path = downloadUrl + fid
            // Prefixing the timestamp keeps apart files that share a name but were taken at
            // different times.
            it.fileName = "${it.date}_${optString("n")}"
            it.type = if (optInt("t") == 1) {
                JL_MEDIA_TYPE_PHOTO_INT
            } else {
                JL_MEDIA_TYPE_VIDEO_INT
            }
        }

    }

    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")

}
