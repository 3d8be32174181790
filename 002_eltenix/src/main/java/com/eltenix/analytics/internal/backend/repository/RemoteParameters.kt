/*
 * Converts between a JSON object string and a map of remote parameters: fromJson copies each
 * top-level key and its value, and toString builds a JSON object back from the map.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class RemoteParameters(var parameters: Map<String, Any> = mapOf()) {
    companion object {

        fun fromJson(remote: String): RemoteParameters {
            val parameters = RemoteParameters()
            try {
                val map = mutableMapOf<String, Any>()
                val remoteJSON = JSONObject(remote)
                remoteJSON.keys().forEach {
                    map[it] = remoteJSON[it]
                }

                parameters.parameters = map
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[RemoteParameters] class\nan Error has occurred:", e)
            }
            return parameters
        }
    }

    override fun toString(): String {
        val jsonObject = JSONObject()
        // Map keys are unique, so accumulate adds each key once and acts like a plain put here.
        parameters.forEach { (key, value) -> jsonObject.accumulate(key, value) }
        return jsonObject.toString()
    }
}
