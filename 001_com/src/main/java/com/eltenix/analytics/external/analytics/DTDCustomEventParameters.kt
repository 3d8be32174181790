package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.logger.Logger

class DTDCustomEventParameters {

    internal var params = mapOf<String, Any>()
        private set

    /**
     * Add String Parameter
     *
     *
     * This method uses to add parameter with [key] as [String] and [value] as [String].
     *
     * @param key    parameter key
     * @param value  parameter value
     */
    fun add(key: String, value: String) = putParameter(key, value)

    /**
     * Add boolean parameter
     *
     *
     * This method uses to add parameter with [key] as [String] and [value] as boolean.
     *
     * @param key   parameter key
     * @param value  parameter value
     */
    fun add(key: String, value: Boolean) = putParameter(key, value)

    /**
     * Add integer parameter
     *
     *
     * This method uses to add parameter with [key] as [String] and [value] as integer.
     *
     * @param key    parameter key
     * @param value  parameter value
     */
    fun add(key: String, value: Long) = putParameter(key, value)

    /**
     * Add double parameter
     *
     *
     * This method uses to add parameter with [key] as [String] and [value] as double.
     *
     * @param key    parameter key
     * @param value  parameter value
     */
    fun add(key: String, value: Double) = putParameter(key, value)

    /**
     * @return Map of all parameters
     */
    fun getAllParameters() = params

    override fun toString(): String {
        val sb = StringBuilder()
        for ((key, value) in params) sb.append("$key:$value\n")
        return sb.toString()
    }

    /**
     * The map is replaced, not mutated, so a map already returned by getAllParameters never
     * changes afterwards.
     */
    private fun putParameter(key: String, value: Any) {
        // The limit is checked before the key is looked up, so at the limit even overwriting an
        // existing key is rejected and only logged.
        if (params.size >= Core.analyticsProxy.getCustomEventParamsCount()) {
            Logger.error(
                "[CustomEventParameters] Limit reached [" +
                    Core.analyticsProxy.getCustomEventParamsCount() + "] when adding a new parameter",
                null
            )
            return
        }

        val updatedParams = params.toMutableMap()
        // A duplicate key overwrites the earlier value and does not raise the count.
        updatedParams[key] = value
        params = updatedParams
    }

}
