/*
 * Records whether the user allows tracking, as a timestamped event with code `ts` that renders as
 * JSON or a debug string.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class TrackingStatus(val trackingAllowed: Boolean) : IEncodable {
    override val code = "ts"
    /**
     * Fixed at construction and excluded from data-class equality.
     */
    val timestamp = System.currentTimeMillis()

    override fun toString(): String {
        val primitives = StringBuffer()
        primitives.append("\n\t code: $code\n")
        primitives.append("\t timestamp: $timestamp\n")
        primitives.append("\t trackingAllowed: $trackingAllowed\n")
        return primitives.toString()
    }

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("trackingAllowed", trackingAllowed)
        return json.toString()
    }
}
