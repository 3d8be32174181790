/*
 * Holds a flat map of default config values, written as a JSON object by toString and read back by
 * fromJson.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

class DefaultParameters(
    var defaults: Map<String, Any> = emptyMap()
) {
    override fun toString(): String = JSONObject().apply {
        for ((key, value) in defaults) {
            accumulate(key, value)
        }
    }.toString()

    companion object {
        fun fromJson(remote: String): DefaultParameters {
            return DefaultParameters().also { params ->
                try {
                    params.defaults = run {
                        val result = mutableMapOf<String, Any>()
                        val jsonObject = JSONObject(remote)
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Values keep org.json types, so nested objects or arrays stay
                            // JSONObject or JSONArray and JSON null stays JSONObject.NULL.
                            result[key] = jsonObject.get(key)
                        }
                        result
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is logged and leaves defaults empty instead of throwing,
                    // since the map is assigned only after parsing completes.
                    Logger.error(
                        "When trying to get json string from \n\t[DefaultParameters] class\nan Error has occurred:", e
                    )
                }
            }
        }
    }
}
