/*
 * Builds a session-start analytics event and renders it two ways: as a JSON string and as
 * tab-indented text for logs. The json getter builds a new JSONObject on every read. It always
 * writes code, timestamp, sessionId and level, and adds inProgress only when that list has at
 * least one entry.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class SessionStart(
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "ss"

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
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
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ").append(inProgress).append("\n")
        }
        return buffer.toString()
    }
}
