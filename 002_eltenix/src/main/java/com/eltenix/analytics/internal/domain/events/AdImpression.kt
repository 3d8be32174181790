/*
 * Records one ad revenue event and renders it two ways: json builds a JSON object string under
 * code adrv, while toString gives a tab-indented text dump. The timestamp is taken once at
 * construction, so repeated json calls all carry the same value.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

internal data class AdImpression(
        val sessionId: Long,
        val network: String,
        val revenue: Double,
        val source: String?,
        val placement: String?,
        val unit: String?,
        val inProgress: List<String>?
) : IEncodable {
    override val code: String = "adrv"
    /**
     * Declared in the body, not the constructor, so equals, hashCode and copy ignore it, and a
     * copy gets a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
                    accumulate("code", code)
                    accumulate("timestamp", timestamp)
                    accumulate("sessionId", sessionId)
                    accumulate("ad_network", network)
                    accumulate("revenue", revenue)
                    // A null source, placement or unit adds no key here, because putting null
                    // removes the mapping.
                    accumulate("source", source)
                    accumulate("placement", placement)
                    accumulate("ad_unit", unit)
                    // A null or empty list both leave out the inProgress key.
                    if (!inProgress.isNullOrEmpty()) {
                        val inProgressJson = JSONArray()
                        inProgress.forEach { inProgressJson.put(it) }
                        accumulate("inProgress", inProgressJson)
                    }
                }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
        append("\t ad_network: $network\n")
        append("\t revenue: $revenue\n")
        if (source != null) append("\t source: $source\n")
        if (placement != null) append("\t placement: $placement\n")
        if (unit != null) append("\t ad_unit: $unit\n")
        if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
    }.toString()
}
