/*
 * Maps one stored UUID row to and from the SQLite layer. init builds an instance from a selected
 * row's "_id" and "uuid" columns, columnsTypes declares those columns for selects, and toList and
 * updateData exchange the "uuid" value as an EventParam.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class ElteNixUuid(
    override var idKey: Long = -1L,
    var elteNixUUID: String
) : DbModel() {

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam(
                "uuid",
                SqlValue.String(elteNixUUID)
            )
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Incoming values are written into a fresh list from toList and then read back. Only
        // params whose name matches a local entry and whose value differs are applied; unknown
        // names are ignored.
        val localParams: List<EventParam> = toList()

        eventParams.forEach { param ->
            localParams.find {
                it.name == param.name && it.value != param.value
            }?.let {
                it.value = param.value
            }
        }
        val uuid = localParams.containsName("uuid")
        if (uuid != null) {
            // The incoming value must be a SqlValue.String, or this cast throws.
            this.elteNixUUID = (uuid.value as SqlValue.String).string
        }
    }

    companion object {
        fun init(records: SelectRecords): DbModel {
            return ElteNixUuid(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                elteNixUUID = (records.getEventValue("uuid") as SqlValue.String).string
            )
        }

        /**
         * A new list is built on each access.
         */
        val columnsTypes: List<SelectParameter> get() {
            val id = SelectParameter("_id", ColumnTypeLong)
            val uuid = SelectParameter("uuid", ColumnTypeString)
            return listOf(id, uuid)
        }
    }
}
