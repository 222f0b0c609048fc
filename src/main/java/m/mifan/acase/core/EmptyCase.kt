/*
 * Implements Case with no device behind it: every query returns an empty collection, null, false,
 * an empty string or a new default Result, and every action returns at once without side effects.
 * Code that holds a Case can call this one without special handling. It must read the null and
 * false results as meaning no device, no media and no success.
 */
package m.mifan.acase.core

import android.content.Context
import cn.renvofen.caeuicore.preferences.Preference

class EmptyCase : Case() {

    override fun getWorkModeList(): Array<WorkMode> = emptyArray()

    override fun getChip(): Chip = Chip.None

    override fun release() {
    }

    /**
     * Returns null, so a caller that checks the connection result always treats this case as not
     * connected.
     */
    override suspend fun connectTo(): DeviceInfo? = null

    override suspend fun syncTime() {
    }

    override suspend fun powerOff(): Boolean = false

    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean = false

    override suspend fun record(mode: WorkMode, work: Boolean): Boolean = false

    override suspend fun checkSdcard(): Boolean = false

    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> = emptyList()

    override suspend fun deleteMediaFile(path: String): Boolean = false

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> = emptyMap()

    /**
     * No delegate is created, so a caller must handle null before building a LiveViewPlayer, whose
     * constructor needs a non-null Delegate.
     */
    override fun createPlayerDelegate(): LiveViewPlayer.Delegate? = null

    override suspend fun getBatteryInfo(): BatteryInfo? = null

    override suspend fun getDeviceWorkState(): WorkState? = null

    override suspend fun getResolution(mode: String): String = ""

    /**
     * Both setParameterValue overloads, setWorkMode, formatSDCard, reset and setWifiInfo return a
     * fresh Result on each call, so what it reports comes only from Result's defaults.
     */
    override suspend fun setParameterValue(mode: String, name: String, value: String): Case.Result =
        Result()

    override suspend fun setParameterValue(name: String, value: String): Result = Result()

    override suspend fun getParameterValues(mode: String): Map<String, String> = emptyMap()

    override suspend fun setWorkMode(mode: WorkMode): Result = Result()

    override suspend fun getParameterList(mode: String, context: Context): List<Preference> = emptyList()

    override suspend fun formatSDCard(): Result = Result()

    override suspend fun checkPreviewEnable() {
    }

    override suspend fun reset(): Result = Result()

    override suspend fun setWifiInfo(name: String, password: String): Result = Result()

    override fun getVideoPreviewUrl(): String = ""

    override fun isResolutionParameter(name: String): Boolean = false

    override fun isPhotoMode(mode: String): Boolean = false

    override suspend fun showResolution(): Boolean = false

}
