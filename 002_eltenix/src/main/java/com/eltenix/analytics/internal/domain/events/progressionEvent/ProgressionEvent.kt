/*
 * Progression event for a named step in a session, encoded as JSON under PROGRESSION_CODE. The
 * JSON holds a nested parameters object and optional spent and earned resource maps. The json
 * getter builds a fresh object on each read, while toString gives a tab-indented log view of the
 * same data. The timestamp is set in the body, so equality ignores it and copy takes a new time.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONObject

data class ProgressionEvent(
    val sessionId: Long,
    val level: Int,
    val name: String,
    val parameters: ProgressionParameter,
    val spent: Map<String, Long>? = null,
    val earned: Map<String, Long>? = null
) : IEncodable {

    override val code: String = PROGRESSION_CODE
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject().apply {
            accumulate("code", PROGRESSION_CODE)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("name", name)

            val parametersJson = JSONObject()

            parametersJson.accumulate(LOCATION_COMPLETION, parameters.success)

            // A null source or difficulty leaves the key out, because accumulate on an absent key
            // behaves like put, and put with null removes the key.
            parametersJson.accumulate(LOCATION_SOURCE_KEY, parameters.source)

            parametersJson.accumulate(LOCATION_DIFFICULTY_KEY, parameters.difficulty)

            // Duration is checked for null explicitly, but a null source or difficulty is also
            // left out by accumulate.
            parameters.duration?.let {
                parametersJson.accumulate(LOCATION_DURATION, parameters.duration)
            }

            accumulate("parameters", parametersJson)

            addToJson("spent", spent, this)

            addToJson("earned", earned, this)
        }

        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()

        buffer.append("\n")
        buffer.append("\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t sessionId: $sessionId\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t name: $name\n")

        // Null or empty maps print nothing, not even the header. map is called only for its
        // appends, and the list it returns is discarded.
        if (!spent.isNullOrEmpty()) {
            buffer.append("\t spent: \n")
            spent.map { buffer.append("\t\tresource: ${it.key} amount: ${it.value} \n") }
        }

        if (!earned.isNullOrEmpty()) {
            buffer.append("\t earned: \n")
            earned.map { buffer.append("\t\tresource: ${it.key} amount: ${it.value} \n") }
        }

        buffer.append("\t parameters:\n")

        // The log prints success, duration, difficulty and source, in that order. A null duration,
        // difficulty or source prints no line.
        buffer.append("\t\t$LOCATION_COMPLETION: ${parameters.success} \n")

        parameters.duration?.let { buffer.append("\t\t$LOCATION_DURATION: ${parameters.duration} \n") }

        if (parameters.difficulty != null) {
            buffer.append("\t\t$LOCATION_DIFFICULTY_KEY: ${parameters.difficulty} \n")
        }

        if (parameters.source != null) {
            buffer.append("\t\t$LOCATION_SOURCE_KEY: ${parameters.source} \n")
        }

        return buffer.toString()
    }
}
