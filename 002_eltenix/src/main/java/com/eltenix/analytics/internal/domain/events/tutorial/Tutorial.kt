/*
 * Tutorial event that records a level, a session id, a step and an optional list of in-progress
 * names, and stamps its own creation time. It serializes itself to a JSON string through the
 * IEncodable json property. Equality and hashing ignore the timestamp and the code.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class Tutorial(val level: Int, val sessionId: Long, val step: Int, val inProgress: List<String>?) : IEncodable {
    override val code = "tr"
    /**
     * Captured once when the instance is built, so every later json or toString call reports the
     * creation time, not the time of the call.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("step", step)
        // A null or empty list leaves the inProgress key out entirely instead of writing an empty
        // array.
        if (!inProgress.isNullOrEmpty()) {
            val array = JSONArray()
            inProgress.forEach { array.put(it) }
            json.accumulate("inProgress", array)
        }
        return json.toString()
    }

    override fun toString(): String {
        with(StringBuffer()) {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            append("\t step: $step\n")
            if (!inProgress.isNullOrEmpty()) {
                append("\t inProgress: $inProgress\n")
            }
            return toString()
        }
    }

    /**
     * Only the four constructor values are mixed in, so two events built at different moments with
     * equal fields hash and compare as equal.
     */
    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + step.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tutorial) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (step != other.step) return false
        if (inProgress != other.inProgress) return false

        return true
    }

}
