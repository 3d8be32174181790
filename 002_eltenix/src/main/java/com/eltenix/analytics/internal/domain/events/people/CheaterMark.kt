/*
 * Carries a session's cheater flag for a level under code "ch", with a timestamp taken at
 * construction; json and toString emit the same five fields in the same order.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class CheaterMark(
    val sessionId: Long,
    val level: Int,
    val cheater: Boolean
) : IEncodable {

    override val code: String = "ch"

    /**
     * Not a constructor property, so equals ignores it and copy() takes a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("cheater", cheater)
        return json.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t sessionId: $sessionId\n")
        buffer.append("\t level: $level\n")
        buffer.append("\t cheater: $cheater\n")
        return buffer.toString()
    }
}
