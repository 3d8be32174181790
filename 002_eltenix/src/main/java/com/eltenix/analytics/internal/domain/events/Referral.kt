/*
 * Models a referral or campaign attribution event for a session and renders it as JSON or as a
 * debug string. Both outputs set `code`, `timestamp` and `sessionId`, then the optional
 * attribution fields. `toString` prints a field only when it is non-null. `inProgress` is written
 * only when it has entries, in both outputs.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class Referral(
    val sessionId: Long,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: List<String>? = null
) : IEncodable {
    override val code: String = "rf"
    /**
     * Set once at construction and outside the primary constructor, so equality and `copy` do not
     * carry it.
     */
    val timestamp = System.currentTimeMillis()

    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("source", source)
        // The JSON key is snake_case while the other keys match the property names; a reader of
        // this payload must use `encrypted_source`.
        json.accumulate("encrypted_source", encryptedSource)
        json.accumulate("campaign", campaign)
        json.accumulate("content", content)
        json.accumulate("medium", medium)
        json.accumulate("term", term)
        if (!inProgress.isNullOrEmpty()) {
            val jsonInProgress = JSONArray()
            inProgress.forEach(jsonInProgress::put)
            json.accumulate("inProgress", jsonInProgress)
        }
        return json.toString()
    }

    override fun toString(): String {
        val primitives = StringBuffer()
        primitives.append("\n\t code: $code\n")
        primitives.append("\t timestamp: $timestamp\n")
        primitives.append("\t sessionId: $sessionId\n")
        source?.run { primitives.append("\t source: $source\n") }
        encryptedSource?.run { primitives.append("\t encrypted_source: $encryptedSource\n") }
        campaign?.run { primitives.append("\t campaign: $campaign\n") }
        content?.run { primitives.append("\t content: $content\n") }
        medium?.run { primitives.append("\t medium: $medium\n") }
        term?.run { primitives.append("\t term: $term\n") }
        if (!inProgress.isNullOrEmpty()) {
            primitives.append("\t inProgress: $inProgress\n")
        }
        return primitives.toString()
    }
}
