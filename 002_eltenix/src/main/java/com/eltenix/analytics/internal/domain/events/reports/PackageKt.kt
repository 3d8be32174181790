/*
 * Turns a Package into the JSON object that decode reads, writing each optional field only when it
 * holds a value. On this fresh object, accumulate acts as a plain put.
 */
@file:JvmName("PackageKt")

package com.eltenix.analytics.internal.domain.events.reports

import org.json.JSONArray
import org.json.JSONObject

fun Package.encode(): JSONObject {
    val jsonObject = JSONObject()
    jsonObject.accumulate("language", language)
    if (appVersion != null) {
        jsonObject.accumulate("appVersion", appVersion)
    }
    if (appBuildVersion != null) {
        jsonObject.accumulate("appBuildVersion", appBuildVersion)
    }
    jsonObject.accumulate("sdkVersion", sdkVersion)
    jsonObject.accumulate("sdkCodeVersion", sdkCodeVersion)
    jsonObject.accumulate("engine", engine)
    if (installationSource.isNotEmpty()) {
        jsonObject.accumulate("installationSource", installationSource)
    }
    if (bundle != null) {
        jsonObject.accumulate("bundle", bundle)
    }
    // Each event string must be JSON object text, because it is parsed with JSONObject and a parse
    // failure is not caught here.
    events?.let { events -> jsonObject.accumulate("events", JSONArray().apply { events.forEach { put(JSONObject(it)) } }) }
    return jsonObject
}
