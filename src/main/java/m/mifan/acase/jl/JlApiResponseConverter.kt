/*
 * Turns a camera API reply into a JlProtocol.Response whose code comes from Result, keeping both
 * the parsed object and the raw text.
 */
package m.mifan.acase.jl

import m.mifan.acase.core.HttpProtocol

import org.json.JSONObject

class JlApiResponseConverter : HttpProtocol.Converter<JlProtocol.Response> {
    override fun onConvert(content: String?) = content?.let {
        try {
            val res = JSONObject(it).run {
                // optInt gives 0 when Result is absent, so any JSON object without it counts as
                // success.
                JlProtocol.Response(
                    optInt("Result"),
                    optString("Caption"),
                    optInt("Caption Trans Idx"),
                    this
                )
            }
            res.body = content
            res
        } catch (e: Exception) {
            println("====kk $e")
            e.printStackTrace()
            // Null or unparsable text gives a default Response with code -1, which reports
            // failure.
            JlProtocol.Response()
        }
    } ?: JlProtocol.Response()
}
