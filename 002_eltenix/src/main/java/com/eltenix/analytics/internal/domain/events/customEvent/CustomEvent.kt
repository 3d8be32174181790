/*
 * Records a named custom event with its level, session, optional key/value parameters and optional
 * inProgress list, stamping the creation time once. The json getter builds a fresh JSON string on
 * each read, and toString gives a tab-indented log view of the same fields.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>? = null,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "ce"

    /**
     * Declared in the body, so it is set when the object is built, is left out of equals and
     * hashCode, and a copy() gets a new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)

        // A null or empty map drops the parameters key entirely rather than sending an empty
        // object.
        if (!parameters.isNullOrEmpty()) {
            val parametersJson = JSONObject()
            parameters.forEach {
                parametersJson.accumulate(it.key, it.value)
            }
            json.accumulate("parameters", parametersJson)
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
        buffer.append("\t name: $name\n")

        if (!parameters.isNullOrEmpty()) {
            buffer.append("\t parameters: \n")
            // Entries with an empty key are left out of this log, though json still sends them.
            parameters.map { if (it.key.isNotEmpty()) buffer.append("\t\tparameter key: ${it.key} value: ${it.value} \n") }
        }

        if (!inProgress.isNullOrEmpty()) {
            buffer.append("\t inProgress: $inProgress\n")
        }

        return buffer.toString()
    }
}
