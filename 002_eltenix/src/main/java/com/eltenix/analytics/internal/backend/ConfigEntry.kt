/*
 * Holds the backend configuration values in a mutable data class that extends BackendConfig, and
 * converts it to and from JSON text. fromJson passes the text to JsonParser and falls back to the
 * built-in defaults when the parser returns anything other than a ConfigEntry. getJson writes the
 * fields back out as a JSON string.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import org.json.JSONObject

internal data class ConfigEntry(
    var timeForRequest: Long,
    var countForRequest: Int,
    var eventParamsCount: Int,
    var sessionTimeout: Long,
    var eltenixIdTimeout: Long,
    var serverTime: Long,
    var aliveTimeout: Long,
    var userCounting: Boolean,
    var currencyAggregationTimeout: Long,
    var numberOfCurrencies: Long,
    var userCardKeysCount: Long,
    var exclude: ExcludeEvents? = null,
    var userProperties: BackendUserProperties?,
    val sbsConfigVersion: Long,
    val reportMemorySize: Long
) : BackendConfig()  {
    companion object {

        /**
         * The defaults stamp serverTime with the device clock at the moment of the call, so two
         * default entries made at different times differ in that field.
         */
        fun setDefaultConfiguration(): ConfigEntry {
            return ConfigEntry(
                timeForRequest = 120000L,
                countForRequest = 10,
                eventParamsCount = 20,
                sessionTimeout = 600000L,
                eltenixIdTimeout = 86400000L,
                serverTime = System.currentTimeMillis(),
                aliveTimeout = 300000L,
                userCounting = true,
                currencyAggregationTimeout = 360000L,
                numberOfCurrencies = 1000L,
                userCardKeysCount = 60L,
                exclude = null,
                userProperties = null,
                sbsConfigVersion = 0,
                reportMemorySize = 2000
            )
        }

        /**
         * Any parser result that is not a ConfigEntry, such as another BackendConfig subtype, is
         * replaced by a fresh default entry rather than passed on or thrown.
         */
        fun fromJson(json: String): ConfigEntry {
            val result = JsonParser().parseConfig(json)
            if (result is ConfigEntry) {
                return result
            }
            return setDefaultConfiguration()
        }
    }

    /**
     * Each key is absent from the new JSONObject, so accumulate stores the plain value rather than
     * building an array. sbsConfigVersion and reportMemorySize are written last, after the
     * optional keys.
     */
    fun getJson(): String {
        val config = JSONObject()
        with(config) {
            accumulate("timeForRequest", timeForRequest)
            accumulate("countForRequest", countForRequest)
            accumulate("eventParamsCount", eventParamsCount)
            accumulate("sessionTimeout", sessionTimeout)
            accumulate("eltenixIdTimeout", eltenixIdTimeout)
            accumulate("serverTime", serverTime)
            accumulate("aliveTimeout", aliveTimeout)
            accumulate("userCounting", userCounting)
            accumulate("currencyAggregationTimeout", currencyAggregationTimeout)
            accumulate("numberOfCurrencies", numberOfCurrencies)
            accumulate("userCardKeysCount", userCardKeysCount)
            // The exclude and userProperties keys are left out entirely when their values are
            // null, so a reader must treat them as optional.
            exclude?.let { accumulate("exclude", it.json) }
            userProperties?.let {
                // Only the country field of userProperties is written, nested inside its own
                // object.
                accumulate("userProperties", JSONObject().accumulate("country", it.country))
            }
            accumulate("sbsConfigVersion", sbsConfigVersion)
            accumulate("reportMemorySize", reportMemorySize)
        }
        return config.toString()
    }
}
