/*
 * Parses a JSON object into a map of its top-level keys and their string values, and returns an
 * empty string for any key it did not hold.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

class PreferenceCurrentValues(json: String) {
    private val values:MutableMap<String,String> = mutableMapOf()
    init{
        val jsonObject = JSONObject(json)
        jsonObject.keys().forEach {
            val value = jsonObject.optString(it) ?: ""
            values[it]=value
        }
    }
    fun getCurrentValue(key: String):String{
        return values[key] ?: ""
    }
}
