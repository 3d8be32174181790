/*
 * Parses a JSON string into a UserProperties that carries only the country field, returning null
 * instead of throwing.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class UserProperties(
    var country: String? = null
) {
    companion object {
        fun fromJson(json: String): UserProperties? {
            return try {
                val jsonObject = JSONObject(json)
                // A missing or JSON-null country key yields null rather than an object with a null
                // country; malformed JSON is logged and also yields null.
                if (jsonObject.isNull("country")) null
                else UserProperties(jsonObject.getString("country"))
            } catch (e: JSONException) {
                Logger.error("When trying to get json string from \n\t[$json] object\nan Error has occurred:", e)
                null
            }
        }
    }
}
