/*
 * Bundles the three verification strings with a platform tag and serialises them as a JSON object
 * keyed receipt, sig, key and platform; on a JSONException it logs the error and returns an empty
 * string.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class Receipt constructor(
    val receipt: String = "",
    val signature: String = "",
    val publicKey: String = "",
    val platform: String = "android"
) {
    fun toJson(): String {
        return try {
            val jObject = JSONObject()
            jObject.put("receipt", receipt)
            jObject.put("sig", signature)
            jObject.put("key", publicKey)
            jObject.put("platform", platform)
            jObject.toString()
        } catch (e: JSONException) {
            Logger.error("", e)
            ""
        }
    }
}
