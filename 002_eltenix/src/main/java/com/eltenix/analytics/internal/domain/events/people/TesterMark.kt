/*
 * Event carrying a tester flag for a session and level, encoded as JSON under the code tstr
 * together with a timestamp taken when the event is built.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class TesterMark(
    val sessionId: Long,
    val level: Int,
    val tester: Boolean
) : IEncodable {

    override val code: String = "tstr"
    /**
     * The timestamp is set in the body rather than passed to the constructor, so data-class equals
     * and hashCode ignore it, and copy gives the new object the current time.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * The JSON is rebuilt on every read. Each key goes into a fresh JSONObject, so accumulate
     * stores a single value and builds no arrays.
     */
    override val json: String get() {
        val json = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("tester", tester)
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
        buffer.append("\t tester: $tester\n")

        return buffer.toString()
    }
}
