/*
 * Holds an event code, a search path, a ConditionsType and a Comparison, and serializes them to
 * JSON with the comparison nested as its own object.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONObject

data class Condition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {

    /**
     * isChecked is not serialized; the search path is copied into a new JSONArray in list order.
     */
    fun toJson(): JSONObject =
        JSONObject().apply {
            accumulate("code", eventCode)
            val searchPathJson = JSONArray()
            searchPath.forEach { searchPathJson.put(it) }
            accumulate("searchPath", searchPathJson)
            accumulate("conditionsType", conditionsType)
            accumulate("comparison", comparison.toJson())
        }
}
