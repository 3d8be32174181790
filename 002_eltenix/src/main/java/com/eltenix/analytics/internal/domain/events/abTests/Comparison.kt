/*
 * Pairs a key with a value of any type and serializes both into JSON.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONObject

data class Comparison(
    val key: String,
    val value: Any
) {

    fun toJson(): JSONObject = JSONObject().apply {
        accumulate("key", key)
        accumulate("value", value)
    }

}
