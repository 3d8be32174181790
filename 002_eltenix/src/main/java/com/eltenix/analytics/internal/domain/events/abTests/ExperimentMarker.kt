/*
 * Holds an experiment id and a group name, which are read from and written to JSON under the keys
 * id and group.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class ExperimentMarker(
    val idKey: Long,
    val group: String
) {

    companion object {
        private const val TAG = "EventExperiment"
        /**
         * Null input gives null; malformed JSON or a missing id or group is logged and also gives
         * null instead of throwing.
         */
        fun fromJson(involved: String?): ExperimentMarker? {
            involved ?: return null
            try {
                JSONObject(involved).also {
                    return ExperimentMarker(
                        it.getLong("id"),
                        it.getString("group")
                    )
                }
            } catch (e: JSONException) {
                Logger.error(TAG, e)
                return null
            }
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        accumulate("id", idKey)
        accumulate("group", group)
    }
}
