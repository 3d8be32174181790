/*
 * Stores SDK and app version values and renders them as a JSON string through the json getter.
 * Each read builds a fresh object, so changes to the var fields show up in the next string.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class Versions(
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var appVersion: String = "",
    var appBuildVersion: String = "",
    var excludeVersion: Long? = EMPTY_EXCLUDE_VERSION,
    var sbsConfigVersion: Long = 0,
    var configVersion: Long = -1,
) {
    val json: String
        get() {
            val jsonObject = JSONObject()
            jsonObject.accumulate("sdkVersion", sdkVersion)
            jsonObject.accumulate("sdkCodeVersion", sdkCodeVersion)
            jsonObject.accumulate("appVersion", appVersion)
            // The key is left out while excludeVersion is null, its default.
            if (excludeVersion != EMPTY_EXCLUDE_VERSION) jsonObject.accumulate("excludeVersion", excludeVersion)
            jsonObject.accumulate("sbsConfigVersion", sbsConfigVersion)
            // The default -1 leaves the key out; any other value is written.
            if (configVersion != -1L) jsonObject.accumulate("configVersion", configVersion)
            return jsonObject.toString()
        }
}

internal val EMPTY_EXCLUDE_VERSION = null
