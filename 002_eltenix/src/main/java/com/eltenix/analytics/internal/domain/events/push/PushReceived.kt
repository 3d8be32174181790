/*
 * Records that a push with a given id arrived, stamped at creation in epoch milliseconds, and
 * renders it as JSON or as indented text.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushReceived(
    override val code: String = "pr",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int
) : IEncodable {

    override val json: String
        get() {
            val json = JSONObject()

            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            // A null session leaves the key out entirely instead of writing a null value.
            sessionId?.let {
                json.accumulate("sessionId", it)
            }
            json.accumulate("pushId", pushId)

            return json.toString()
        }

    /**
     * The leading newline puts the first field on its own line.
     */
    override fun toString(): String = buildString {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        sessionId?.let {
            append("\t sessionId: $it\n")
        }
        append("\t pushId: $pushId\n")
    }
}
