/*
 * Reads the "Dic" array of a translation JSON once, at construction, keeping only the column for
 * the device language. Each entry adds one string, so an id is a Dic position.
 */
package m.mifan.acase.jl.preference

import java.util.Locale

import org.json.JSONObject

/**
 * 将Translate中的翻译值 与id对应
 * 通过 getTranslateById 可以获取对应的文本
 * @property translateList MutableList<String>
 */
class PreferenceTranslate(private val jsonText: String) {
    private val translateList = mutableListOf<String>()
    private fun getKeyByLCode(lCode: String): String {
        return when (lCode) {
            "zhCN" -> "Chinese"
            "zhTW" -> "Taiwan"
            "de" -> "German"
            "fr" -> "French"
            "nl" -> "Dutch"
            "cs" -> "Czech"
            "pl" -> "Polish"
            "pt" -> "Portuguese"
            "it" -> "Italian"
            "fi" -> "Finnish"
            "da" -> "Danish"
            "sv" -> "Swedish"
            "es" -> "Spanish"
            "ja" -> "Japanese"
            else -> "English"
        }
    }

    private fun start() {
        // Only Chinese adds the country, giving "zhCN" or "zhTW". Any other code, such as "zhHK",
        // maps to English.
        val lCode = Locale.getDefault().language.lowercase().trim().let {
            if (it == "zh") it + Locale.getDefault().country else it
        }
        try {
            val key = getKeyByLCode(lCode)
            val dic = JSONObject(jsonText).optJSONArray("Dic")
            dic?.let {
                for (index in 0 until it.length()) {
                    val item = it.optJSONObject(index) ?: continue
                    // Missing keys add "", keeping positions aligned.
                    val text = item.optString(key) ?: ""
                    translateList.add(text)
                }
            }
        } catch (e: Exception) {
            // On a parse failure the list stays empty, so every lookup returns its default.
            e.printStackTrace()
        }
    }

    fun getTranslateById(id: Int, default: String): String {
        return if (translateList.isEmpty()) default else (translateList.getOrNull(id)
            ?: default)
    }

    /**
     * This must follow the translateList declaration, because initializers run in source order.
     */
    init {
        start()
    }

}
