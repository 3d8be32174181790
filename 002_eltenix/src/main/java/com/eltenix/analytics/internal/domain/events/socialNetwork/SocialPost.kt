/*
 * Turns one social-network post into an event. json builds the wire form with short field names,
 * and toString prints the same fields for logs. Both leave out the progression list when it is
 * null or empty, so an empty list and null give the same output.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A post to a social network; laid out like SocialConnect, with the post reason added.
 */
data class SocialPost(
    val currentLevel: Int,
    val sessionId: Long,
    val socialNet: String,
    val postType: String,
    val progressionData: List<String>?
) : IEncodable {
    /**
     * Fixed event code, sent as the code field of json.
     */
    override val code: String = "sp"
    /**
     * Declared in the body, not the constructor, so it stays out of equals, hashCode and copy. A
     * copy runs the constructor again and takes its own creation time.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * A getter, so each read builds new JSON. On a fresh object accumulate stores each key once as
     * a plain value. The timestamp stays the one taken at construction.
     */
    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", currentLevel)
        json.accumulate("sessionId", sessionId)
        json.accumulate("socialNetwork", socialNet)
        json.accumulate("reason", postType)
        if (!progressionData.isNullOrEmpty()) {
            json.accumulate("inProgress", JSONArray(progressionData))
        }
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: ").append(code).append("\n")
        buffer.append("\t timestamp: ").append(timestamp).append("\n")
        buffer.append("\t level: ").append(currentLevel).append("\n")
        buffer.append("\t sessionId: ").append(sessionId).append("\n")
        buffer.append("\t socialNetwork: ").append(socialNet).append("\n")
        buffer.append("\t reason: ").append(postType).append("\n")
        if (!progressionData.isNullOrEmpty()) {
            buffer.append("\t inProgress: ").append(progressionData).append("\n")
        }
        return buffer.toString()
    }
}
