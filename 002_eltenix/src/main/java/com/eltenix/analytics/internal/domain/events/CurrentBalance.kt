/*
 * Snapshot of a session's level and per-resource amounts, sent under code cb; json hands the
 * balance map to addToJson, while toString prints one line per resource.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

internal data class CurrentBalance(
        val sessionId: Long,
        val balance: Map<String, Long>? = null,
        val level: Int
) : IEncodable {
    override val code: String = "cb"
    val timestamp: Long = System.currentTimeMillis()

    override val json
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            addToJson("balance", balance, this)
        }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
        append("\t level: $level\n")
        // Null and empty maps both print no balance section; for example, mapOf("gold" to 5L) adds
        // a header plus one gold line with amount 5.
        if (!balance.isNullOrEmpty()) {
            append("\t balance: \n")
            balance.forEach { (resource, amount) ->
                append("\t\tresource: $resource amount: $amount \n")
            }
        }
    }.toString()
}
