/*
 * Maps one stored analytics event between a database row and an object. init builds it from
 * selected records, and columnsTypes tells the query which columns and types to read. toList
 * supplies the values to write, and updateData applies partial changes. Its encoded json is the
 * stored event text unchanged.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class EventObject(
    override var idKey: Long = -1,
    var userId: Long = -1,
    override var code: String,
    var eventJson: String
) : DbModel(), IEncodable {

    /**
     * Leaves out idKey, so written values cover only the three data columns.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("code", SqlValue.String(code)),
        EventParam("eventJson", SqlValue.String(eventJson))
    )

    /**
     * Copies the current fields into a list, overwrites entries whose names match incoming params,
     * then reads all three back. Unknown names are ignored and idKey never changes. For example,
     * code "a" with params [code="b", x=1] ends with code "b". A value of the wrong SqlValue type
     * throws ClassCastException.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = this.toList()
        for (param in eventParams) {
            list.find { it.name == param.name && it.value != param.value }?.value = param.value
        }

        list.containsName("userId")?.let { this.userId = (it.value as SqlValue.Long).aLong }
        list.containsName("code")?.let { this.code = (it.value as SqlValue.String).string }
        list.containsName("eventJson")?.let { this.eventJson = (it.value as SqlValue.String).string }
    }

    override val json: String
        get() = eventJson

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    companion object {
        fun init(records: SelectRecords): DbModel {
            return EventObject(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                code = (records.getEventValue("code") as SqlValue.String).string,
                eventJson = (records.getEventValue("eventJson") as SqlValue.String).string
            )
        }

        /**
         * Includes _id, unlike toList, and builds a new list on each read.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("code", ColumnTypeString),
                SelectParameter("eventJson", ColumnTypeString)
            )
    }
}
