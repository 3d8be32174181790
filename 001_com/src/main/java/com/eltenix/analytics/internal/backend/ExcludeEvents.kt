/*
 * Describes excluded events with an optional version and all flag, and converts itself to a
 * JSONObject.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONArray
import org.json.JSONObject

data class ExcludeEvents(
    val version: Long? = null,
    val all: Boolean? = null,
    val excludeEvents: Map<String, List<Any>>?
) {
    val json: JSONObject
        get() {
            val eventsObject: JSONObject = JSONObject()
            // Each property is written only when it is non-null, so an instance with all
            // properties null gives {}.
            version?.let {
                eventsObject.accumulate("version", it)
            }
            all?.let {
                eventsObject.accumulate("all", it)
            }
            excludeEvents?.let {
                val excludeEventsObject: JSONObject = JSONObject()
                for (item in it) {
                    // Each entry's list is wrapped in a JSONArray under its event key.
                    excludeEventsObject.accumulate(item.key, JSONArray(item.value))
                }
                eventsObject.accumulate("excludeEvents", excludeEventsObject)
            }
            return eventsObject
        }
}
