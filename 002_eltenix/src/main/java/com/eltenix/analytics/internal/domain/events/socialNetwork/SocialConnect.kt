/*
 * Records a connection to a named social network as an analytics event. It serialises to a JSON
 * string under the fixed code sc or to tab-indented text for logs.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class SocialConnect(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?
) : IEncodable {
    override val code: String = "sc"
    /**
     * Declared in the body, so equals and hashCode ignore it and copy() stamps the current time
     * again instead of keeping the original.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("socialNetwork", socialNetwork)
        // Null and empty lists are both dropped, so a reader of the output cannot tell them apart.
        // For example, emptyList() gives JSON with only the five scalar keys.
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
        buffer.append("\t level: ").append(level).append("\n")
        buffer.append("\t sessionId: ").append(sessionId).append("\n")
        buffer.append("\t socialNetwork: ").append(socialNetwork).append("\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ").append(inProgress).append("\n")
        }
        return buffer.toString()
    }
}
