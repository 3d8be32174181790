/*
 * Records that a push was opened, optionally through a named button, and turns it into a JSON
 * string or a tab-indented text listing; both forms skip sessionId and button when they are null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class PushOpened(
    override val code: String = "po",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
    val button: String? = null
) : IEncodable {

    override val json: String
        get() {
            val json = JSONObject()

            // Each key is added once to a fresh object, so accumulate stores plain values rather
            // than arrays.
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            sessionId?.let {
                json.accumulate("sessionId", it)
            }
            json.accumulate("pushId", pushId)
            button?.let {
                json.accumulate("button", it)
            }

            return json.toString()
        }

    override fun toString(): String = buildString {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        sessionId?.let {
            append("\t sessionId: $it\n")
        }
        append("\t pushId: $pushId\n")
        button?.let {
            append("\t button: $it\n")
        }
    }
}
