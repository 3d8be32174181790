/*
 * Heartbeat event for one session, encoded under code al with its construction time; json and
 * toString list the same three values.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class Alive(
        val sessionId: Long,
) : IEncodable {
    override val code: String = "al"
    /**
     * Not a constructor property, so equals compares sessionId alone.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
    }.toString()
}
