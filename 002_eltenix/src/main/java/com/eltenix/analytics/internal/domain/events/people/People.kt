/*
 * Carries per-session people parameters for a level, stamped with its creation time and encoded
 * under code "pl". Unlike CustomEvent it always writes a parameters key, handing the map's
 * encoding to jsonForSending, and lists inProgress only when non-empty.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class People(
    val level: Long,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter>?,
    val inProgress: List<String>?,
) : IEncodable {

    override val code: String = "pl"

    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)

        // A null map is sent as an explicit JSON null, while an empty map still goes through
        // jsonForSending.
        if (parameters == null) {
            json.accumulate("parameters", JSONObject.NULL)
        } else {
            // toMutableMap hands jsonForSending a new mutable map of the same entries, so the call
            // works on that map and not on the property.
            json.accumulate("parameters", parameters.toMutableMap().jsonForSending())
        }

        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            inProgress.forEach {
                array.put(it)
            }
            json.accumulate("inProgress", array)
        }

        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t sessionId: $sessionId\n")

        if (!parameters.isNullOrEmpty()) {
            buffer.append("\t parameters: \n")
            val parametersLog = parameters.map { "\t\tkey: ${it.key} value: ${it.value.getValue()}" }
            buffer.append(parametersLog.joinToString(",\n"))
        }

        if (!inProgress.isNullOrEmpty()) {
            // The leading newline is needed because joinToString leaves the last parameter line
            // unterminated.
            buffer.append("\n\t inProgress: $inProgress\n")
        }

        return buffer.toString()
    }
}
