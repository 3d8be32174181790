/*
 * Wraps a list of experiment ids and serializes it as a JSON object that holds them as an array
 * under suitableExperiments.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SuitableExperiments(private var suitableExperiments: MutableList<Long>) {

    /**
     * Returns the backing list itself, typed as read-only.
     */
    fun getSuitableExperiments(): List<Long> = suitableExperiments

    /**
     * Ids keep list order; on JSONException the error is logged and the string {} is returned.
     */
    fun getJson(): String =
        try {
            JSONArray().also { suitableExperiments.forEach(it::put) }
                .let {
                    JSONObject().apply {
                        accumulate("suitableExperiments", it)
                    }
                }.let { it.toString() }
        } catch (e: JSONException) {
            Logger.error("suitableExperiments", e)
            "{}"
        }
}
