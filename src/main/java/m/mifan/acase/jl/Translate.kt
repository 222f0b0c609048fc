/*
 * Parses a JSON text once, at construction, into a map from id to string in one language chosen
 * from the device's default locale; callers then read strings by id with their own fallback. Each
 * entry of the "Dic" array is an object keyed by language name, and its position in the array is
 * its id. When the chosen language key is missing, "English_2" and then "English" are tried. Any
 * parse failure is caught and printed, leaving the map empty so every lookup returns its default.
 */
package m.mifan.acase.jl

import java.util.Locale
import org.json.JSONObject

class Translate(private val jsonText: String, private val currentLanguage: String) {

    constructor(jsonText: String) : this(jsonText, "")

    val mapTranslate = mutableMapOf<Int, String>()

    /**
     * Chinese locales give "zhSC" for a zh-Hans tag or for country CN without zh-Hant, and "zhTC"
     * otherwise, so zh-TW and zh-Hant-CN both give "zhTC"; other locales return their lowercase
     * language code.
     */
    private fun getLanguageCode(): String {
        val locale: Locale = Locale.getDefault()
        println("local=${locale.language}  ${locale.country}")
        if (locale.language == "zh") {
            val lang = locale.toLanguageTag()
            return if (lang.startsWith("zh-Hans", true)) {
                "zhSC"
            } else if (!lang.startsWith("zh-Hant", true) && locale.country == "CN") {
                "zhSC"
            } else {
                "zhTC"
            }
        }
        return locale.language.lowercase()
    }

    /**
     * Any unlisted code, such as "ko", falls to "English", while "en" itself maps to "English2".
     */
    private fun getKeyByLCode(code: String): String {
        return when (code) {
            "zhSC" -> "Chinese"
            "zhTC" -> "Taiwan"
            "de" -> "German"
            "ja" -> "Japanese"
            "nl" -> "Dutch"
            "fr" -> "French"
            "it" -> "Italian"
            "pt" -> "Portuguese"
            "pl" -> "Polish"
            "es" -> "Spanish"
            "en" -> "English2"
            "fi" -> "Finnish"
            "cs" -> "Czech"
            "sv" -> "Swedish"
            "da" -> "Danish"
            else -> "English"
        }
    }

    private fun getKeyByLanguage(code: String): String {
        return when (code) {
            "Schinese" -> "Chinese"
            "Tchinese" -> "Taiwan"
            "Deutsch" -> "Dutch"
            "English2" -> "English"
            "Italiano" -> "Italian"
            "Japanese" -> "Japanese"
            "Francais" -> "French"
            "Portugues" -> "Portuguese"
            "Espanol", "Svenska", "Suomi", "Nederlands", "Dansks" -> "English2"
            else -> "English2"
        }
    }

    /**
     * optString yields an empty string when no key matches, and start() skips empty results.
     */
    private fun getTranslate(code: String, obj: JSONObject): String {
        return if (obj.has(code)) {
            obj.optString(code)
        } else if (obj.has("English_2")) {
            obj.optString("English_2")
        } else {
            obj.optString("English")
        }
    }

    private fun start() {
        try {
            val key= getKeyByLCode(getLanguageCode())
            println("jsonText=${jsonText}")
            val jsonObj = JSONObject(jsonText)
            val dic = jsonObj.optJSONArray("Dic")
          dic?.apply {
              val length=length()
              // The position in the "Dic" array is the id; entries that are not objects or have
              // no text are skipped and leave gaps, so lookups fall back to their default.
              for (idx in 0 until length){
                  this.optJSONObject(idx)?.apply {
                      getTranslate(key, this).takeIf { it.isNotEmpty() }?.let { mapTranslate[idx] = it }
                  }
              }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Ids that were skipped or out of range, or any id after a failed parse, return the given
     * default.
     */
    fun getTranslateById(id:Int,default:String):String{
       return  mapTranslate[id]?:default
    }
    /**
     * This must stay below mapTranslate's declaration, because initializers run in textual order
     * and start() writes into the map.
     */
    init {
        start()
    }
}
