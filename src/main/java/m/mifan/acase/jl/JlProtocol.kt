/*
 * Talks to a camera's HTTP API on one host. Every command calls host plus a path such as Setup,
 * Storage, SetMode or Misc, with its arguments joined by &. JlApiResponseConverter parses each
 * reply into a Response, where code 0 means success. Most calls are suspend functions going
 * through asyncApiRequest, while deleteMediaFiles uses the blocking apiRequest on the IO
 * dispatcher. A separate event connection, opened by startCameraEvent, feeds JSON messages into
 * process, which forwards recording-stop and low-battery events to cameraEvent. The menu JSON from
 * getMenuJson is read by getVersion, showResolution, getFeatures and getResolution.
 */
package m.mifan.acase.jl

import android.util.Log
import java.net.ProtocolException
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.CameraEventMessage
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Media
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read on every access, with the acase.camera.host system property overriding the default.
 */
val API_HOST_IP_JL: String get() = System.getProperty("acase.camera.host", "192.168.1.8")
/**
 * Rebuilt from the current host value each time it is read, on port 8221.
 */
val JL_VIDEO_PREVIEW_URL get() = "http://$API_HOST_IP_JL:8221"

//一次性最多获取资源数
const val JL_MEDIA_FILE_PAGE_SIZE = 16
const val THUMB = "Storage?GetFileThumb="
const val DOWNLOAD = "Storage?Download="
const val JL_MEDIA_TYPE_VIDEO = "Video"
const val JL_MEDIA_TYPE_PHOTO = "Photo"
/**
 * These numeric types go into Media.type: a file whose t is 1 becomes a photo, and any other value
 * becomes a video.
 */
const val JL_MEDIA_TYPE_VIDEO_INT = 2
const val JL_MEDIA_TYPE_PHOTO_INT = 1

/**
 * getMediaFileCount reads NumberOfDirs for any type other than Photo or Video, this value
 * included.
 */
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

class JlProtocol(ip: String = API_HOST_IP_JL) : BaseProtocol(), CameraEventMessage.EventMessage {
    // HTTP协议实现类
    private var cameraEventMessage: CameraEventMessage? = null
    private val httpProtocol  = HttpProtocol(true)
    private val apiResponseConverter = JlApiResponseConverter()
    /**
     * Ends with a slash so that command names can be appended with no separator.
     */
    private val host = "http://${ip}/"
    /**
     * Created on the first getMediaFiles call, without synchronisation.
     */
    private val mediaConverter: JlMediaFileResponseConverter by lazy(LazyThreadSafetyMode.NONE) {
        JlMediaFileResponseConverter("${host}Storage?GetFileThumb=","${host}Storage?Download=")}
    /**
     * Receives only the recording-stop and low-battery events that process recognises.
     */
    var cameraEvent: CameraEvent? = null
    interface CameraEvent{
        fun onShutterResult(work : Boolean)
        fun onLowBattery()
    }

    /**
     * Releases only the HTTP side. An open event connection stays open until stopCameraEvent is
     * called.
     */
    override fun release() {httpProtocol.release()}

    /**
     * Connects on port 8222 to API_HOST_IP_JL as read at this moment, not to the ip given to this
     * instance. Does nothing while a connection object already exists.
     */
    suspend fun startCameraEvent(){
        if (cameraEventMessage == null){
            cameraEventMessage = CameraEventMessage(API_HOST_IP_JL, 8222, this)
            cameraEventMessage!!.connectTo()
        }

    }

    /**
     * Clearing the field lets a later startCameraEvent open a fresh connection.
     */
    fun stopCameraEvent(){
        cameraEventMessage?.disconnect()
        cameraEventMessage = null

    }

    /**
     * Blocking variant: any exception becomes a default Response with code -1, so success is
     * false. For example, ("Storage", "Delete=x") sends the params Delete=x to host plus Storage.
     */
    internal fun apiRequest(name: String, vararg query : String): Response {
        val params = if (query.isEmpty()) "" else query.joinToString("&")
        val link = "${host}${name}"
        return try {
            httpProtocol.get(link, params, apiResponseConverter)
        } catch (e: Exception) {
            Response()
        }
    }

    /**
     * A ProtocolException whose text mentions image/jpeg means preview stream data got mixed into
     * the reply. In that case it waits one second and retries once. Any other failure, or a failed
     * retry, yields Response() with code -1.
     */
    private suspend fun asyncApiRequest(name: String, query : Array<String>): Response {
        val params = if (query.isEmpty()) "" else query.joinToString("&")
        val link = "${host}${name}"
        try {
            return httpProtocol.getAsync(link, params, apiResponseConverter).await()
        } catch (e: Exception) {
            if (e is ProtocolException && e.toString().contains("image/jpeg"))
            {
                log("MJPEG数据串到正常响应数据中，重试一次")
                kotlinx.coroutines.delay(1000)

                return try {
                    httpProtocol.getAsync(link, params, apiResponseConverter).await()
                }catch (e: Exception) {
                    Response()
                }
            }
        }
        return Response()
    }

    /**
     * On failure the converter is asked to convert null, so the fallback depends on the converter:
     * mediaConverter, for example, gives an empty list.
     */
    private suspend fun <T> asyncApiRequest(name: String, query : Array<String>, converter: HttpProtocol.Converter<T>): T {
        val params = if (query.isEmpty()) "" else query.joinToString("&")
        val link = "${host}${name}"
        return try {
            httpProtocol.getAsync(link, params, converter).await()
        } catch (e: Exception) {
            converter.onConvert(null)
        }
    }

    // 下面是一些常用的控制指令
    suspend fun asyncSendCommand(key: String, value: String) {
        // The reply is dropped, so callers cannot tell success from failure.
        asyncApiRequest(key, arrayOf(value))
    }

    // 设置用户参数值
    suspend fun setParameterValue(name: String, value: Any? = null): Response {
        // With no value the bare name is sent, as in GetAllSettingsList; otherwise name=value is
        // sent, for example Shutter=1. Every call goes to Setup.
        val query = if (value == null) name else "${name}=${value}"
        return asyncApiRequest("Setup", arrayOf(query))
    }

    // 设置工作模式
    // PhotoCapture - 拍照
    // VideoCapture - 摄像
    suspend fun setWorkMode(mode : String): Response {
        return asyncApiRequest("SetMode", arrayOf(mode))
    }

    // 录像 work=true开始 false=停止
    suspend fun record(work : Boolean) : Response {
        // Recording shares the Shutter parameter with capture: 1 starts recording and 0 stops it.
        return setParameterValue("Shutter", if (work) 1 else 0)
    }

    // 拍照
    // Shutter=1 拍照，Shutter=2 拍照并打印
    suspend fun capture(print : Boolean= false) : Response {
        // Shutter 1 takes a photo, and Shutter 2 takes a photo and prints it.
        return setParameterValue("Shutter", if (print) 2 else 1)
    }


    // 0: Auto, 1: Night
    suspend fun nightMode(on : Boolean) : Response {
        return setParameterValue("NightMode",if (on) "1" else "0")
    }

    // 同步时间
    suspend fun syncTime() : Response {
        val time = SimpleDateFormat("yyyyMMddHHmm").format(System.currentTimeMillis())
        // Dropping the first two characters leaves yyMMddHHmm, ten digits in the device's local
        // time.
        return setParameterValue("TimeDateYYMMDDhhmm", time.substring(2))
    }

    // 获取录像时间
    suspend fun getRecordingTime() : Int  {
        var resp = setParameterValue("GetRecordingStatus")
        // Returns -1 on failure, and attrInt also gives -1 when Time is absent.
        return if (resp.success){
            resp.attrInt("Time")
        } else {
            -1
        }
    }

    // 获取用户参数值
    suspend fun getParameterValues() : Map<String, String> {
        val resp = setParameterValue("GetAllSettingsList")
        // A reply that failed to parse has no attrs, so it gives an empty map.
        if (resp.attrs == null) {
            return mapOf()
        }
        Log.d("123->","GetAllSettingsList=${resp}")
        val json: JSONObject? = resp.attrs
        val map = mutableMapOf<String, String>()
        json?.let {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Every top-level key is copied, Result and Caption included, and nested objects
                // or arrays arrive as their JSON text.
                map[key] = json.optString(key) ?: ""
            }
        }
        return map
    }

    // 获取用户菜单项json格式
    suspend fun getMenuJson() : String {
        val query = arrayOf("GetMenuJson")
        // Returns the raw reply text, not a Response.
        return asyncApiRequest("Setup", query, HttpProtocol.StringConverter())
    }

    // 获取翻译映射表json格式
    suspend fun getTranslateJson() : Map<Int, String> {
        val resp = setParameterValue("GetDicJson")
        // body holds the raw reply and is set only when the reply parsed. Translate builds the map
        // from it.
        return if (resp.success && resp.body.isNotEmpty()) {
            Translate(resp.body).mapTranslate
        } else {
            mapOf()
        }
    }

    // 获取指定语言翻译映射表json格式
    suspend fun getTranslateJson(currentLanguage: String) : Map<Int, String> {
        val resp = setParameterValue("GetDicJson")
        return if (resp.success && resp.body.isNotEmpty()) {
            // Sends the same request as the overload above, but passes the language on to
            // Translate.
            Translate(resp.body, currentLanguage).mapTranslate
        } else {
            mapOf()
        }
    }

    //  TargetRecordingTimeStartHHMM 开始时间，去掉":"：09:11 -> 0911
    //  TargetRecordingTimeStopHHMM  结束时间，去掉":"：12:11 -> 1211
    //  TargetRecordingTime          开关(0=开，1=关)
    suspend fun setTargetRecordingTime(on: Boolean, start : String, stop : String) : Response {
        // Makes three writes in order and stops at the first failure, returning its response; any
        // writes already made stay applied. on maps to 0 and off maps to 1.
        var resp = setParameterValue("TargetRecordingTimeStartHHMM", start.replace(":", ""))
        if (!resp.success) return resp
        resp = setParameterValue("TargetRecordingTimeStopHHMM", stop.replace(":", ""))
        if (!resp.success) return resp
        return setParameterValue("TargetRecordingTime", if (on) 0 else 1)
    }

    //  TimeLapseMode 缩时录影模式
    //  TimeLapseHHMMSS 间隔时间，去掉":"：00:00:02 -> 000002
    suspend fun setTimeLapse(cmd : String, time : String) : Response {
        // The interval is sent only when given, so 00:00:02 becomes 000002. The mode is always
        // sent after it.
        if (time.isNotEmpty()) {
            val resp = setParameterValue("TimeLapseHHMMSS", time.replace(":", ""))
            if (!resp.success) return resp
        }
        return setParameterValue("TimeLapseMode", cmd)
    }
    //0:菜单需要密码才能调整进入
    //1:菜单不需要密码
    suspend fun setPasswordProtectionMode(value: String, disable : Boolean): Response {
        // The password is set only when protection is being enabled. PasswordProtectionMode 1
        // turns protection off and 0 turns it on.
        if (!disable) {
            val resp = setParameterValue("Password", value)
            if (!resp.success) return resp
        }
        return setParameterValue("PasswordProtectionMode", if (disable) "1" else "0")
    }

    // disable=false时先设置序列号，再设置SerialNoEn(0/1)
    suspend fun setSerialNoEn(value: String, disable : Boolean): Response {
        // A failed SerialNoSet returns before SerialNoEn is changed.
        if (!disable) {
            val resp = setParameterValue("SerialNoSet", value)
            if (!resp.success) return resp
        }
        return setParameterValue("SerialNoEn", if (disable) "1" else "0")
    }

    // 设置wifi
    suspend fun setWifi(name : String, pws : String): Response {
        val resp = setParameterValue("ESSID", name)
        if (!resp.success) return resp
        val resp2 = setParameterValue("WifiKey", pws)
        // A WifiKey reply without a parsed JSON object is reported as Response(0), which counts as
        // success.
        return resp2.attrs?.let { resp2 } ?: Response(0)
    }

    // 删除媒体文件
    override suspend fun deleteMediaFile(path : String):Boolean {
        // A path starting with http is cut to the text after its last =, so a full download link
        // and a bare fid delete the same file.
        var id = if(path.startsWith("http")) path.substringAfterLast("=") else path
        return asyncApiRequest("Storage", arrayOf("Delete=$id")).success
    }

    // 删除媒体文件
    override suspend fun deleteMediaFiles(paths : List<String>): Map<String, Boolean> {
        return withContext(Dispatchers.IO) {
            val results = mutableMapOf<String, Boolean>()
            // Requests run one after another. Results are keyed by the given string, so a repeated
            // path keeps only its last result.
            paths.forEach { filepath ->
                val id = if(filepath.startsWith("http")) filepath.substringAfterLast("=") else filepath
                results[filepath] = apiRequest("Storage", "Delete=$id").success
            }
            results
        }
    }

    suspend fun hasSdcard(): Boolean {
        // getTotalSize multiplies the reported count by 512, so a TotalSize of 2 or more counts as
        // a card. A failed query gives 0, which counts as no card.
        return getSDCardInfo().getTotalSize() >= 1024
    }

    suspend fun getSDCardInfo(): SDCardInfo {
        var resp = asyncApiRequest("Misc", arrayOf("GetSD_Info"))
        return if (!resp.success) {
            SDCardInfo(0, 0)
        } else {
            try {
                // Reads the raw body rather than attrs, and a parse error gives zero sizes.
                val json = JSONObject(resp.body)
                SDCardInfo(json.optLong("TotalSize"), json.optLong("FreeSize"))
            } catch (e: Exception) {
                SDCardInfo(0, 0)
            }
        }
    }

    suspend fun getBatteryStatus(): BatteryStatus {
        var resp = setParameterValue("GetBatteryStatus")
        return if (!resp.success) {
            BatteryStatus(0)
        } else {
            try {
                val json = JSONObject(resp.body)
                // A missing Level reads as 0, which getPower turns into 0.
                BatteryStatus(json.optInt("Level"))
            } catch (e: Exception) {
                BatteryStatus(0)
            }
        }
    }

    suspend fun powerOff(): Boolean {
        return asyncApiRequest("Misc", arrayOf("PowerOff")).success
    }

    suspend fun printRemoteImage(fid: String): Response {
        return asyncApiRequest("Storage", arrayOf("PrintCameraImage"))
    }

    suspend fun printLocalImage(chksum: Int, w : Int, h : Int, type: Int): Response {
        // Sends PrintUploadImage with the checksum, width, height and type as four &-joined
        // arguments.
        return asyncApiRequest("Storage",
            arrayOf("PrintUploadImage=$chksum", "Width=$w", "Height=$h", "Type=$type"))
    }

    suspend fun getMediaFiles(type : String, page : Int ) : List<Media>{
        // The page marker is logged before the request, so the raw reply stored by mediaConverter
        // follows it in JLFileResponse.
        JLFileResponse.addPage(type, page)
        // Any request failure gives an empty list.
        return asyncApiRequest("Storage", arrayOf("GetFilePage=$page","type=$type"), mediaConverter)
    }

    suspend fun getMediaFileCount( type: String): Int {
        val resp = asyncApiRequest("Storage", arrayOf("GetDirFileInfo"))
        return if (resp.success) {
            // Photo reads NumberOfJPG, Video reads NumberOfAVIS, and anything else reads
            // NumberOfDirs. Missing or non-numeric values give 0.
            val key = when (type) {
                "Photo" -> { "NumberOfJPG" }
                "Video" -> {"NumberOfAVIS"}
                else -> {"NumberOfDirs"}
            }
            resp.attr(key).toIntOrNull() ?: 0
        } else {
            0
        }
    }

    /**
     * The defaults describe a failed call, with code -1. body is declared outside the constructor,
     * so data-class equality, copy and toString ignore it.
     */
    data class Response(
        val code: Int = -1, val errorMsg: String = "",
        val errorMsgTrnId: Int = -1, val attrs: JSONObject? = null) {
        val success get() = (code == 0)
        fun attr(key: String) = attrs?.optString(key) ?: ""
        fun attrInt(key: String) = attrs?.optInt(key, -1) ?: -1
        /**
         * Holds the raw reply text, set by JlApiResponseConverter only after a successful parse.
         */
        var body = ""
    }

    suspend fun formatSDCard(): Response {
        return setParameterValue("Format")
    }

    suspend fun reset(): Response {
        val resp = setParameterValue("Reset")
        // As in setWifi, a reply without parsed attrs is reported as Response(0).
        return resp.attrs?.let { resp } ?: Response(0)
    }

    override fun onEventMessage(data : String){
        // Entry point for event messages, since this object is registered as CameraEventMessage's
        // listener.
        process(data)
    }

    override fun isPhotoMode(mode : String): Boolean {
        return (mode == "PhotoCapture")
    }

    /**
     * Formats width x height from the photo or video keys, for example 1920 x 1080. Missing keys
     * leave that side empty, and a failed request gives an empty string.
     */
    override suspend fun getResolution(mode : String): String {
        val resp = asyncApiRequest("Setup", arrayOf("GetCurrentTargetResolution"))
        return if (resp.success) {
            val widthKey = if (mode == "PhotoCapture") "photo_width" else "video_width"
            val heightKey = if (mode == "PhotoCapture") "photo_height" else "video_height"
            "${resp.attr(widthKey)} x ${resp.attr(heightKey)}"
        } else {
            ""
        }
    }

    // 获取分辨率，能在菜单中找到对应项时返回翻译后的名称
    suspend fun getResolution(mode : String, menuJson : String?, translateJson : Map<Int, String>?): String {
        val resp = asyncApiRequest("Setup", arrayOf("GetCurrentTargetResolution"))
        if (!resp.success) return ""
        val width = if (mode == "PhotoCapture") resp.attr("photo_width") else resp.attr("video_width")
        val height = if (mode == "PhotoCapture") resp.attr("photo_height") else resp.attr("video_height")
        if (menuJson.isNullOrEmpty() || translateJson.isNullOrEmpty()) return "$width x $height"
        var transIdx = -1
        // An unparsable menuJson throws here, because this overload catches nothing.
        val description = JSONObject(menuJson).optJSONObject("Menu Description") ?: return "$width x $height"
        val menu: JSONArray = description.optJSONArray("Menu") ?: return "$width x $height"
        val getCmd = if ("PhotoCapture" == mode) "PhotoResolution" else "VideoResolution"
        for (i in 0 until menu.length()) {
            val menuItem = menu.optJSONObject(i) ?: continue
            // Only the menu entry whose get cmd matches the mode is examined.
            if ((menuItem.optString("get cmd") ?: "") == getCmd) {
                val items = menuItem.optJSONArray("item")
                for (j in 0 until items.length()) {
                    val option = items.optJSONObject(j)
                    val caption = option.optString("Caption")
                    // Matching is by substring and ignores case, so width 1920 and height 1080
                    // match a caption such as 1920x1080 30fps. If several captions match, the last
                    // one's index wins.
                    if (caption.contains(width, true) && caption.contains(height, true)) {
                        transIdx = option.optInt("Caption Trans Idx")
                    }
                }
            }
        }
        // transIdx stays -1 when nothing matched, so the plain size is returned unless the map has
        // a -1 key.
        return translateJson[transIdx] ?: "$width x $height"
    }


    override fun isResolutionParameter(name: String): Boolean {
        return (name == "PhotoResolution" || name == "VideoResolution")
    }

    fun isMediaMode(mode : String): Boolean {
        return (mode == "PhotoCapture" || mode == "VideoCapture")
    }

    fun getVersion(menuJson : String): String {
        if (menuJson.isEmpty()) return ""
        return try {
            val json = JSONObject(menuJson)
            val info = json.optJSONObject("Device Information") ?: return ""
            val app = info.optString("Product Name")?:""
            val ver = info.optString("DSP Chip")
            // Joins product and chip with an underscore, so A and B give A_B. With no chip, only
            // the product name is returned.
            if(ver!=null && ver.isNotEmpty()) "${app}_${ver}" else app
        }catch (e: Exception) {
            log(e)
            ""
        }
    }

    fun showResolution(menuJson : String): Boolean {
        if (menuJson.isEmpty()) return false
        return try {
            val json = JSONObject(menuJson)
            val info = json.optJSONObject("App Layout") ?: return false
            // The info is shown only when the value is exactly 1, and a missing value reads as -1.
            info.optString("Show Resolution Info", "-1") == "1"
        } catch (e: Exception) {
            log(e)
            false
        }
    }

    fun getFeatures(menuJson : String): Features {
        return try {
            val json = JSONObject(menuJson)
            val info = json.optJSONObject("App Layout") ?: return Features()
            val nightVision = info.optJSONObject("Night Vision Button on Preview Mode")
            val cameraPrint = info.optJSONObject("Camera Photo Print Output Button")
            val localPrint = info.optJSONObject("Local Photo Print Output Button")
            val macro = info.optJSONObject("MacroOn Button")
            // Each flag is true only when its object exists and its Enabled is 1. An empty or
            // unparsable menuJson gives all flags false.
            Features(
                nightVision!=null && nightVision.optInt("Enabled")==1,
                cameraPrint!=null && cameraPrint.optInt("Enabled")==1,
                localPrint!=null && localPrint.optInt("Enabled")==1,
                macro!=null && macro.optInt("Enabled")==1
            )
        } catch (e: Exception) {
            log("getFeatures:${e}")
            Features()
        }
    }

    private fun process(data : String?) {
        log("=========process:$data")

        // Only non-empty text starting with { is parsed, and anything else is ignored.
        if (data != null && data.isNotEmpty()) {
            if (data.startsWith("{")) {
                // Unparsable JSON gives -1 and a missing Event gives 0, neither of which matches a
                // case.
                var event = try { JSONObject(data).optInt("Event") } catch (e: Exception) { e.printStackTrace();-1}
                when (event) {
                    EVENT_REC_STOP -> { cameraEvent?.onShutterResult(false) }
                    EVENT_LOW_BATTERY -> { cameraEvent?.onLowBattery() }
                }
            }
        }
    }
}
