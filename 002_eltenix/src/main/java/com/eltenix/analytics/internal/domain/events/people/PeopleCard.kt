/*
 * Maps one people record between database rows and a typed property map. init builds a card from a
 * SelectRecords row, and toList produces the column values for a write. updateData merges incoming
 * column values through that same list. The json field only holds text, because toList always
 * serializes properties instead.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: MutableMap<String, PeopleParameter> = mutableMapOf(),
    var changedKeys: MutableList<String> = mutableListOf(),
    var updated: Boolean = false,
    var cleared: Boolean = false
) : DbModel() {

    /**
     * _id is left out, so the row key is never written from here, and the json column comes from
     * properties.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("json", SqlValue.String(properties.json())),
            EventParam("changedKeys", SqlValue.String(changedKeys.json())),
            EventParam("updated", SqlValue.Boolean(updated)),
            EventParam("cleared", SqlValue.Boolean(cleared))
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    // Copies differing values onto the current params, then reads the fields back from them.
    override fun updateData(eventParams: List<EventParam>) {
        // Starting from the card's own five values means each read-back below has a param to find.
        val params = toList()
        for (eventParam in eventParams) {
            // Names outside the five, such as _id, match nothing and are ignored. Example: passing
            // updated = true to a card with updated = false replaces that one value, and the
            // read-back then sets updated to true.
            params.firstOrNull {
                it.name == eventParam.name && it.value != eventParam.value
            }?.value = eventParam.value
        }

        // Each cast expects the SqlValue kind that toList used for that name, so an incoming value
        // of another kind throws ClassCastException.
        params.containsName("userId")?.let { userId = (it.value as SqlValue.Long).aLong }

        // json receives the serialized properties unless a new json value was passed, and
        // properties is not rebuilt from it.
        params.containsName("json")?.let { json = (it.value as SqlValue.String).string }
        params.containsName("changedKeys")?.let { changedKeys = getChangedKeys((it.value as SqlValue.String).string) }
        params.containsName("updated")?.let { updated = (it.value as SqlValue.Boolean).aBoolean }
        params.containsName("cleared")?.let { cleared = (it.value as SqlValue.Boolean).aBoolean }
    }

    companion object {
        /**
         * Every column must be present with the cast type, or the cast throws. An empty json
         * column yields an empty property map.
         */
        fun init(records: SelectRecords): DbModel {
            val peopleJson = (records.getEventValue("json") as SqlValue.String).string
            val changedKeysJson = (records.getEventValue("changedKeys") as SqlValue.String).string
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val properties = fromJson(peopleJson)
            val changedKeys = getChangedKeys(changedKeysJson)
            val updated = (records.getEventValue("updated") as SqlValue.Boolean).aBoolean
            val cleared = (records.getEventValue("cleared") as SqlValue.Boolean).aBoolean

            return PeopleCard(
                idKey = id,
                userId = userId,
                json = peopleJson,
                properties = properties,
                changedKeys = changedKeys,
                updated = updated,
                cleared = cleared
            )
        }

        /**
         * Also lists _id, which init reads but toList does not write.
         */
        val columnsTypes = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("json", ColumnTypeString),
            SelectParameter("changedKeys", ColumnTypeString),
            SelectParameter("updated", ColumnTypeBoolean),
            SelectParameter("cleared", ColumnTypeBoolean)
        )
    }
}
