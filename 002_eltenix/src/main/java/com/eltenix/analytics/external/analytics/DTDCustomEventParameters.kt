/*
 * Collects typed key-value parameters for a custom event, up to a count set by the analytics
 * proxy, and DTDAnalytics.customEvent forwards the resulting params map.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger

class DTDCustomEventParameters {
    /**
     * Custom event parameters, limited in number by the SDK.
     * Example:
     * add("duration", 77L)
     */
    internal var params = mapOf<String, Any>()
        private set

    val allParameters: Map<String, Any> get() = params

    fun add(key: String, value: Boolean) {
        putParameter(key, value)
    }

    fun add(key: String, value: Long) {
        putParameter(key, value)
    }

    fun add(key: String, value: String) {
        putParameter(key, value)
    }

    fun add(key: String, value: Double) {
        putParameter(key, value)
    }

    /**
     * The limit check runs before the key is examined, so at the limit even overwriting an
     * existing key is refused with only a logged error. Each insert builds a new map, so a map
     * returned earlier by allParameters stays unchanged.
     */
    private fun putParameter(key: String, value: Any) {
        if (params.size >= Core.getAnalyticsProxy().customEventParamsCount) {
            Logger.error("[CustomEventParameters] Limit reached [${Core.getAnalyticsProxy().customEventParamsCount}] when adding a new parameter", null)
            return
        }

        params = params.toMutableMap().apply {
            this[key] = value
            params = this
        }
    }

    /**
     * One "key:value" line per parameter, or an empty string if none were added.
     */
    override fun toString() : String {
        return StringBuilder().apply {
            params.forEach {
                append("${it.key}:${it.value}\n")
            }
        }.toString()
    }
}
