/*
 * Records a push token and whether pushes are allowed, rendered as JSON or indented text;
 * sessionId is passed to both forms even when null, and the text then prints null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushToken(
    override val code: String = "pt",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val token: String,
    val isAllowed: Boolean
) : IEncodable {

    override val json: String
        get() = JSONObject().apply {
            // This key takes the literal, not the code property, so a changed code would not show
            // here.
            accumulate("code", "pt")
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("token", token)
            accumulate("isAllowed", isAllowed)
        }.toString()

    override fun toString(): String = buildString {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
        append("\t token: $token\n")
        append("\t isAllowed: $isAllowed\n")
    }
}
