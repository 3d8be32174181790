/*
 * Converts resource amount maps into JSON objects and attaches them to a parent event under a
 * name, skipping null or empty maps.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

fun Map<String, Long>.getJson(): JSONObject {
    val json = JSONObject()
    this.forEach { (key, value) ->
        json.accumulate(key, value)
    }
    return json
}

fun addToJson(name: String, resources: Map<String, Long>?, parentJson: JSONObject) {
    resources?.run {
        val json = getJson()
        // An empty map gives a zero-length object, so the key is left out.
        if (json.length() > 0) {
            parentJson.accumulate(name, json)
        }
    }
}
