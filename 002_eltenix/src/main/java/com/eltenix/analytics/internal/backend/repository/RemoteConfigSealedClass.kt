/*
 * Turns remote-config pieces into JSON strings with org.json. User properties become an object,
 * while parameter and condition lists become arrays. A null list yields "[]". A JSONException is
 * logged, and the array built up to that point is still returned.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Condition
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

sealed class RemoteConfigSealedClass

/**
 * Country is added only when it is non-null, so a null country yields "{}".
 */
fun UserProperties.getString(): String = JSONObject().apply {
    this@getString.country?.let { accumulate("country", it) }
}.toString()

/**
 * Each parameter becomes {"key": ..., "values": {...}}. Map keys are unique, so accumulate stores
 * each value once rather than building an array.
 */
fun List<Parameter>?.getParameters(): String = JSONArray().apply {
    try {
        if (this@getParameters != null) {
            for (parameter in this@getParameters) {
                // put runs only after the inner object is complete. A value that org.json rejects,
                // such as a NaN Double, drops that parameter and every one after it.
                put(JSONObject().apply {
                    accumulate("key", parameter.key)
                    accumulate("values", JSONObject().apply {
                        for (entry in parameter.values) {
                            accumulate(entry.key, entry.value)
                        }
                    })
                })
            }
        }
    } catch (e: JSONException) {
        Logger.error("When trying to get json string from \n" +
                "\t[getParameters] method\n" +
                "an Error has occurred:", e)
    }
}.toString()

/**
 * Each condition serializes itself through toJson, and failures are handled as in getParameters.
 */
fun List<Condition>?.getConditions(): String = JSONArray().apply {
    try {
        if (this@getConditions != null) {
            for (condition in this@getConditions) {
                put(condition.toJson())
            }
        }
    } catch (e: JSONException) {
        Logger.error("When trying to get json string from \n" +
                "\t[getConditions] method\n" +
                "an Error has occurred:", e)
    }
}.toString()
