/*
 * Records how long a user stayed engaged in a session, as a length next to the session id and
 * level. It serialises to a JSON string or to tab-indented log text, with both in the same field
 * order. inProgress appears only when the list is non-null and non-empty.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class UserEngagement(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "ue"
    /**
     * Set once when the object is built. Because it is declared outside the constructor, equals,
     * hashCode and copy leave it out, so two events that differ only in time compare equal and a
     * copy gets a new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("length", length)
        if (inProgress != null && inProgress.isNotEmpty()) {
            val array = JSONArray()
            for (x in inProgress) {
                array.put(x)
            }
            json.accumulate("inProgress", array)
        }
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: ").append(code).append("\n")
        buffer.append("\t timestamp: ").append(timestamp).append("\n")
        buffer.append("\t sessionId: ").append(sessionId).append("\n")
        buffer.append("\t level: ").append(level).append("\n")
        buffer.append("\t length: ").append(length).append("\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ").append(inProgress).append("\n")
        }
        return buffer.toString()
    }
}
