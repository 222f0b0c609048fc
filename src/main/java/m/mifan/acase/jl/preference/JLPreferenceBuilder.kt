/*
 * Turns a menu JSON document into a list of Preference objects for a settings screen, filled with
 * the current values of each setting. build walks the "Menu" array under "Menu Description" and
 * hands each object to newPreference. newPreference picks a Preference subtype from the object's
 * "get cmd" string and reads stored values from currentValues by key. wrapper then stamps that key
 * and a title on the result. Captions come from getText, which looks up a translation by "Caption
 * Trans Idx" in translate. The "nocmd_time_and_date" case calls newPreference again for its own
 * sub-items.
 */
package m.mifan.acase.jl.preference

import android.content.Context
import android.util.Log

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.preferences.EditValuePreference
import cn.renvofen.caeuicore.preferences.Entry
import cn.renvofen.caeuicore.preferences.ListPreference
import cn.renvofen.caeuicore.preferences.PeriodPreference
import cn.renvofen.caeuicore.preferences.Preference
import cn.renvofen.caeuicore.preferences.ResetPreference
import cn.renvofen.caeuicore.preferences.SDCardPreference
import cn.renvofen.caeuicore.preferences.ScreenPreference
import cn.renvofen.caeuicore.preferences.SwitchPreference
import cn.renvofen.caeuicore.preferences.TimeLapsePreference
import cn.renvofen.caeuicore.preferences.TimeSetItem
import cn.renvofen.caeuicore.preferences.WifiPreference

import m.mifan.acase.core.Parameter

import org.json.JSONObject

/**
 * 将MenuJson解析成Preference
 * @param menuJson String 菜单Json字符串
 * @param currentValues Map<String, String> 各项设置的当前值
 * @param translate Map<Int, String> 翻译 根据key 查找 翻译值 例如：key:10 value:default
 */
class JLPreferenceBuilder(
    private val menuJson: String,
    private val currentValues: Map<String, String>,
    private val translate: Map<Int, String>,
    private val context: Context,
) {


    fun build(): MutableList<Preference> {

        val preferences = mutableListOf<Preference>()

        // If either "Menu Description" or "Menu" is absent, the let is skipped and an empty list
        // is returned.
        JSONObject(menuJson).optJSONObject("Menu Description")?.optJSONArray("Menu")?.let {
            for (index in 0 until it.length()) {
                // Array entries that are not objects are skipped, so the result can be shorter
                // than the array.
                val item = it.optJSONObject(index) ?: continue
                preferences.add(newPreference(item))
            }
        } ?: return preferences
        println("=========================menu:${preferences.size}")
        return preferences
    }

    /**
     * 格式化JSON，最后一个"}"之后的字符串去掉
     * @param jsonText String
     * @return String
     */
    private fun formatJson(jsonText: String): String {
        // For example, "{\"a\":1}xyz" is cut after its last brace to "{\"a\":1}". Text with no
        // brace is returned unchanged.
        val lastIndexOf = jsonText.lastIndexOf("}")
        return if (lastIndexOf == -1) jsonText else {
            jsonText.substring(0, lastIndexOf + 1)
        }
    }

    /**
     * 将json类型的preference解析成Preference对象
     */
    private fun newPreference(jsonObject: JSONObject): Preference {


        val title = jsonObject.getText()
        // optString gives "" for a missing key, so a command-less object falls through to the else
        // branch.
        val jsonKey = jsonObject.optString("get cmd") ?: ""
        // Each entry takes its name from the item's caption and its value from its array position,
        // so the third item gets value "2".
        val items = jsonObject.optJSONArray("item")?.let {
            Array(it.length()) { index ->
                val entry = it.optJSONObject(index)
                Entry(entry.getText(), index.toString())
            }
        } ?: emptyArray()

        val preference = when (jsonKey) {
            "nocmd_wifi_settings" -> {
                val itemArray = jsonObject.optJSONArray("item")
                // The first item describes the SSID and the second the password. With fewer than
                // two items, a plain Preference is used instead.
                if (itemArray != null && itemArray.length() >= 2) {
                    // newWifiPreference already wraps its result with "WIFI" and the SSID key. The
                    // wrapper call at the end of newPreference then overwrites both with this
                    // menu's title and "nocmd_wifi_settings".
                    newWifiPreference(itemArray.optJSONObject(0), itemArray.optJSONObject(1))
                } else {
                    Preference()
                }
            }
            "Remain Size" -> {
                Preference().apply {
                    // The stored "Remain Size" value is itself JSON text, which getRemainSize
                    // unpacks.
                    summary = getRemainSize(getCurrentValue(jsonKey))
                }
            }
            "TimeLapseMode" -> {
                //根据现在 存储 的数据 ，设置 当前选中的 item
                val position = getCurrentValue(jsonKey).toIntOrNull() ?: 0
                // The time is stored under its own key and reformatted, so "001530" becomes
                // "00:15:30".
                val timeValue = getCurrentValue("TimeLapseHHMMSS")

                // This shadows the outer items. Each TimeSetItem reuses the outer caption and
                // takes its own sub-item's "get cmd" as its key.
                val items = Array(items.size) {
                    val key = jsonObject
                        .optJSONArray("item")
                        ?.optJSONObject(it)?.optString("get cmd") ?: ""
                    TimeSetItem(items[it].name, "03", "", key)
                }
                println("=====position $position")
                TimeLapsePreference(items, position, formatTime(timeValue))
            }
            "FW Version" -> {
                val text = getCurrentValue(jsonKey)
                Preference().apply {
                    summary = text
                }
            }
            "PasswordProtectionMode",
            "SerialNoEn",
            -> {
                // The default of 4 applies only when the first item is missing. If the item exists
                // without "max length", optInt yields 0.
                val passwordMaxLength =
                    jsonObject.optJSONArray("item")?.optJSONObject(0)?.optInt("max length") ?: 4
                val text = if (jsonKey == "SerialNoEn") {
                    context.getString(
                        R.string.tips_id_max_length,
                        passwordMaxLength,
                    )
                } else if (jsonKey == "PasswordProtectionMode") {
                    context.getString(
                        R.string.tips_password_max_length,
                        passwordMaxLength,
                    )
                } else ""

                val hintValue =
                    getHint(jsonObject.optJSONArray("item")?.optJSONObject(0))

                // The on and off texts are the first and last item captions. The toggle is on when
                // the stored value is "0". The edited value comes from the companion key
                // "SerialNoSet" or "Password".
                EditValuePreference(
                    hint = hintValue,
                    maxLength = passwordMaxLength,
                    minLength = jsonObject
                        .optJSONArray("item")
                        ?.optJSONObject(0)
                        ?.optInt("min length") ?: 4,
                    onText = items.firstOrNull()?.name ?: "",
                    offText = items.lastOrNull()?.name ?: "",
                    toggle = getBooleanCurrentValue(jsonKey),
                    value = getCurrentValue(if (jsonKey == "SerialNoEn") "SerialNoSet" else "Password"),
                    text
                )
            }
            "nocmd_time_and_date" -> {
                // Every item is built through newPreference, and then index 0 is dropped. With
                // three items, only the preferences for items 1 and 2 are kept.
                val preferences =
                    //去掉第一项
                    if (jsonObject.optJSONArray("item") == null) {
                        emptyArray()
                    } else {
                        val subPreferences = Array(jsonObject.optJSONArray("item")!!.length()) {
                            newPreference(
                                jsonObject.optJSONArray("item")!!.optJSONObject(it)
                            )
                        }
                        subPreferences.copyOfRange(
                            1,
                            jsonObject.optJSONArray("item")!!.length()
                        )
                    }
                ScreenPreference(preferences)
            }
            "TimeDateYYMMDDhhmm" -> {
                Preference()
            }
            "Reset" -> {
                ResetPreference("", "", "")
            }
            "Format" -> {
                SDCardPreference("", "", "")
            }
            "BeepSound",
            "SideMotionSensors",
            "EndlessCapture",
            "AudioRecording",
            ->
                SwitchPreference(
                    onValue = items.first().value,
                    offValue = items.last().value,
                    isChecked = getBooleanCurrentValue(jsonKey),
                )

            "TargetRecordingTime" -> {
                // The start and end times are described by "data description 2" and "data
                // description 3" of the first item. Their "get cmd" strings key the stored times
                // and are passed on as the start and stop commands.
                val periodJson = jsonObject.optJSONArray("item")!!.optJSONObject(0)
                val startJson = periodJson?.let { it.optJSONObject("data description 2")!! }
                val endJson = periodJson?.let { it.optJSONObject("data description 3")!! }
                val startKey = startJson?.optString("get cmd") ?: ""
                val endKey = endJson?.optString("get cmd") ?: ""
                PeriodPreference(
                    onText = items.first().name,
                    onValue = items.first().value,
                    offText = items.last().name,
                    offValue = items.last().value,
                    toggle = getBooleanCurrentValue(jsonKey),
                    timeStartTitle = startJson?.getText() ?: "",
                    timeStopTitle = endJson?.getText() ?: "",
                    timeStart = formatTime(getCurrentValue(startKey)),
                    timeStop = formatTime(getCurrentValue(endKey)),
                    startCmd = startKey,
                    stopCmd = endKey
                )
            }
            else -> {
                // Menus with options become a list showing the stored value. Menus without options
                // just show the raw stored value as the summary.
                if (items.isNotEmpty()) {
                    val currentValue = getCurrentValue(jsonKey)
                    ListPreference(
                        title = "",
                        entries = items,
                        entryValue = currentValue,
                    )
                } else Preference().apply { summary = getCurrentValue(jsonKey) }
            }
        }
        // Every branch goes through here, so the key is always the menu's "get cmd" and the title
        // is its caption.
        return wrapper(preference, title, jsonKey)
    }

    /**
     * The result is "NumString" if present, otherwise the caption. Any JSON parse failure gives
     * "".
     */
    private fun getRemainSize(jsonText: String): String {
        return try {
            val json = JSONObject(jsonText)
            if (json.has("NumString")) {
                json.optString("NumString")
            } else {
                json.getText()
            }
        } catch (e: Exception) {

            ""
        }
    }

    private fun getJsonObjValue(jsonText: String, key: String): String {
        return try {
            JSONObject(jsonText).optString(key)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A colon goes after every second character except the last one. For example, "1230" becomes
     * "12:30" and "12345" becomes "12:34:5". index always equals i + 1.
     */
    private fun formatTime(time: String?): String {
        if (time == null) return ""
        val buffer = StringBuilder()
        var index = 0
        time.forEachIndexed { i, c ->
            buffer.append(c)
            index++
            if (i < time.length - 1) {
                if (index % 2 == 0) {
                    buffer.append(":")
                }
            }
        }
        return buffer.toString()
    }

    private fun getHint(jsonObject: JSONObject?): String {
        return jsonObject?.optJSONObject("Top hint")?.getText() ?: ""
    }

    /**
     * Unlike getHint, this falls back to the first item's "Data description 1" when there is no
     * "Top hint".
     */
    private fun findHint(jsonObject: JSONObject?): String {
        if (jsonObject == null) return ""
        println("===findHint:$jsonObject")
        return when {
            jsonObject.has("Top hint") -> jsonObject.optJSONObject("Top hint")
            jsonObject.has("item") -> jsonObject.optJSONArray("item")?.optJSONObject(0)
                ?.optJSONObject("Data description 1")
            else -> null
        }?.getText() ?: ""

    }

    /**
     * Mutates and returns the same instance, so callers may ignore the return value.
     */
    private fun wrapper(preference: Preference, title: String, jsonKey: String): Preference {
        preference.apply {
            key = jsonKey
            this.title = title
        }
        return preference
    }

    private fun getCurrentValue(key: String): String {
        return currentValues[key] ?: ""
    }

    private fun getBooleanCurrentValue(key: String): Boolean {
        // Only the exact string "0" counts as true. A missing key gives false.
        return currentValues[key] == "0"
    }

    private fun newWifiPreference(ssidItem: JSONObject, passwordItem: JSONObject): Preference {
        val ssidJsonKey: String = ssidItem.optString("get cmd") ?: ""
        val passwordJsonKey: String = passwordItem.optString("get cmd") ?: ""
        // optInt returns 0 for any missing length field.
        val ssidMinLength = ssidItem.optInt("min length")
        val passwordMinLength = passwordItem.optInt("min length")
        val ssidMaxLength = ssidItem.optInt("max length")
        val passwordMaxLength = passwordItem.optInt("max length")
        Log.d("123->", "ssidMax=$ssidMaxLength  passMax=$passwordMaxLength ")
        return wrapper(
            WifiPreference(
                ssid = getCurrentValue(ssidJsonKey),
                password = getCurrentValue(passwordJsonKey),
                ssidMinLength = ssidMinLength,
                passMinLength = passwordMinLength,
                ssidMaxLength = ssidMaxLength,
                passMaxLength = passwordMaxLength,
            ),
            "WIFI",
            ssidJsonKey,
        )

    }

    private fun JSONObject.getText(): String {
        val text = this.optString("Caption") ?: ""
        val translateText = getTranslateText(
            text,
            if (this.has("Caption Trans Idx")) this.optInt("Caption Trans Idx") else -1
        )
        return if (this.has("Number")) {
            this.optString("Number") ?: ""
        } else {
            ""
        } + translateText
    }

    private fun JSONObject.getItems(): MutableList<Parameter.Item> {
        val items = mutableListOf<Parameter.Item>()
        val itemArray = this.optJSONArray("item") ?: return items
        for (index in 0 until itemArray.length()) {
            val itemObject = itemArray.optJSONObject(index)
            val text = itemObject.getText()
            items.add(
                Parameter.Item(
                    index = index.toString(),
                    value = text,
                )
            )
        }
        return items
    }

    private fun getTranslateText(caption: String, captionTransIdx: Int): String {
        val st = translate[captionTransIdx] ?: caption
        // Line breaks are removed, so "Loop\nRecording" becomes "LoopRecording".
        if (st.contains("\n")) return st.replace("\n", "")
        return st
    }
}
