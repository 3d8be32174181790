/*
 * Holds backend settings in a mutable data class that can be built from JSON and written back to
 * JSON. fromJson passes the text to JsonParser and keeps the result only when it is a ConfigEntry;
 * otherwise it falls back to the built-in defaults. The json getter writes every field and adds
 * the nested exclude and userProperties objects only when they are set.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import org.json.JSONObject

data class ConfigEntry(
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
    val sbsConfigVersion: Long
) : BackendConfig() {

    /**
     * The JSON is rebuilt from the current field values on every read, so changes to the var
     * fields show up in the next string.
     */
    val json: String
        get() {
            val configObject = JSONObject()
                .accumulate("timeForRequest", timeForRequest)
                .accumulate("countForRequest", countForRequest)
                .accumulate("eventParamsCount", eventParamsCount)
                .accumulate("sessionTimeout", sessionTimeout)
                .accumulate("eltenixIdTimeout", eltenixIdTimeout)
                .accumulate("serverTime", serverTime)
                .accumulate("aliveTimeout", aliveTimeout)
                .accumulate("userCounting", userCounting)
                .accumulate("currencyAggregationTimeout", currencyAggregationTimeout)
                .accumulate("numberOfCurrencies", numberOfCurrencies)
                .accumulate("userCardKeysCount", userCardKeysCount)
            // A null exclude or userProperties leaves its key out entirely instead of writing a
            // JSON null.
            exclude?.let {
                configObject.accumulate("exclude", it.json)
            }
            userProperties?.let {
                configObject.accumulate(
                    "userProperties",
                    JSONObject().accumulate("country", it.country)
                )
            }
            configObject.accumulate("sbsConfigVersion", sbsConfigVersion)

            return configObject.toString()
        }

    companion object {
        /**
         * Each call returns a new instance. Its serverTime is the clock at the moment of the call,
         * and it has no exclude rules, no user properties and config version 0.
         */
        fun setDefaultConfiguration() = ConfigEntry(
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
            sbsConfigVersion = 0L
        )

        fun fromJson(json: String): ConfigEntry {
            val createdConfig = JsonParser().parseConfig(json)
            // Any parse result other than a ConfigEntry is replaced by a fresh default
            // configuration, so callers get a ConfigEntry either way.
            return when (createdConfig is ConfigEntry) {
                true -> createdConfig
                false -> ConfigEntry.setDefaultConfiguration()
            }
        }
    }
}
