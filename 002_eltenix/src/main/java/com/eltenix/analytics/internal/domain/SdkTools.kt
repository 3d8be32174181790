/*
 * Holds one stored row of SDK tool metadata: a database id and a JSON array of objects kept as
 * text. The row is built from a query result by init, written back through toList, and refreshed
 * from a list of changed parameters by updateData. Each accessor parses the metadata text anew,
 * reads or changes it, and stores the re-serialized array back, so an edit made by one method is
 * seen by the next. Parse failures are logged and leave the text unchanged.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal data class SdkTools(
    override var idKey: Long = -1,
    private var metadata: String = "[]"
) : DbModel() {
    /**
     * Copies each incoming value whose name matches and whose value differs into a fresh parameter
     * list, then reads metadata back from that list; names other than metadata have no effect.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { newParam ->
            params.find { newParam.name == it.name && newParam.value != it.value }?.let { param ->
                param.value = newParam.value
            }
        }
        params.containsName("metadata")?.let { metadata = (it.value as SqlValue.String).string }
    }

    override fun toList() = mutableListOf(
        EventParam(
            "metadata",
            SqlValue.String(metadata)
        )
    )

    override fun getModelColumnsTypes() = columnsTypes

    /**
     * Scans the objects in order and returns the first match; yields an empty string when the key
     * is missing or the text fails to parse.
     */
    fun getMetadataByKey(dataKey: ToolsKeys): String {
        return try {
            val array = JSONArray(metadata)
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                jsonObject.keys().forEach { key ->
                    if (key == dataKey.value)
                        return jsonObject.getString(key)
                }
            }
            ""
        } catch (e: JSONException) {
            Logger.error("Can't parse response data. Error:", e)
            ""
        }
    }

    /**
     * Overwrites the key only where it already exists. Unlike setMetadataByKey it never appends,
     * so an absent key leaves the array as it was.
     */
    fun updateMetadataByKey(dataKey: ToolsKeys, newValue: String) {
        try {
            val array = JSONArray(metadata)
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                jsonObject.keys().forEach { key ->
                    if (key == dataKey.value)
                        jsonObject.put(key, newValue)
                }
            }
            metadata = array.toString()
        } catch (e: JSONException) {
            Logger.error("Can't parse response data. Error:", e)
        }
    }

    /**
     * The metadata key under which the A/B test migration keeps the user keys of one project.
     */
    fun getProjectKeyById(projectId: String): String = "project_$projectId"

    /**
     * Returns the value of the first object holding the key, or null when no object holds it or
     * the metadata can't be parsed.
     */
    fun getMetadataByKey(dataKey: String): String? {
        return try {
            // An element that is not a JSON object also raises JSONException here, so the method
            // returns null.
            val array = JSONArray(metadata)
            (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull { it.has(dataKey) }
                ?.getString(dataKey)
        } catch (e: JSONException) {
            Logger.error("Can't parse response data. Error:", e)
            null
        }
    }

    /**
     * Overwrites the key in every object that has it; when none has it, a new object with the key
     * is appended.
     */
    fun setMetadataByKey(dataKey: String, newValue: String) {
        try {
            val array = JSONArray(metadata)
            val holders = (0 until array.length()).map { array.getJSONObject(it) }.filter { it.has(dataKey) }
            // Example: metadata "[]" with key "a" and value "v" becomes [{"a":"v"}].
            if (holders.isEmpty()) array.put(JSONObject().put(dataKey, newValue))
            holders.forEach { it.put(dataKey, newValue) }
            metadata = array.toString()
        } catch (e: JSONException) {
            Logger.error("Can't parse response data. Error:", e)
        }
    }

    /**
     * Drops every object that holds the key.
     */
    fun removeMetadataByKey(dataKey: String) {
        try {
            val array = JSONArray(metadata)
            val kept = JSONArray()
            (0 until array.length()).map { array.getJSONObject(it) }.filterNot { it.has(dataKey) }.forEach { kept.put(it) }
            // Example: [{"a":1},{"b":2}] with key "a" becomes [{"b":2}].
            metadata = kept.toString()
        } catch (e: JSONException) {
            Logger.error("Can't parse response data. Error:", e)
        }
    }

    companion object {
        /**
         * Reads _id and metadata from the query result; each cast throws if the column holds
         * another value type.
         */
        fun init(records: SelectRecords): DbModel = SdkTools(
            idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
            metadata = (records.getEventValue("metadata") as SqlValue.String).string
        )

        /**
         * Lists the two columns with their types; a new list is built on every access.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("metadata", ColumnTypeString),
            )
    }
}
