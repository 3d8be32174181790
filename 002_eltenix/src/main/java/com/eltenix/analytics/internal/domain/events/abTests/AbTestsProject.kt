/*
 * Converts a project record (row id, project id, version, and optional user properties stored as
 * JSON text) to and from the storage layer's types. init builds an instance from a selected row
 * keyed by the names in columnsTypes. toList turns the fields into named parameters, and
 * updateData merges incoming parameters into that list before copying them back into the fields.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.backend.repository.getString
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class AbTestsProject(
    override var idKey: Long = -1,
    var projectId: Long = -1L,
    var version: Long = 0L,
    var userProperties: UserProperties? = null,
): DbModel() {

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun updateData(eventParams: List<EventParam>) {
        // Starts from a fresh list of the current values, so incoming names other than projectId,
        // version and userProperties match nothing and are dropped.
        var eventParamsList = toList()
        eventParams.forEach { new ->
            eventParamsList.find { old ->
                new.name == old.name && old.value != new.value
            }
                ?.apply { value = new.value }
        }
        eventParamsList.containsName("projectId")?.let {
            // Throws ClassCastException if the merged value is not SqlValue.Long.
            projectId = (it.value as SqlValue.Long).aLong
        }
        eventParamsList.containsName("version")?.let {
            version = (it.value as SqlValue.Long).aLong
        }
        // A null JSON string leaves the existing userProperties as they are rather than clearing
        // them.
        eventParamsList.containsName("userProperties")?.let {
            (it.value as SqlValue.StringOrNull).string?.let { json ->
                userProperties = UserProperties.fromJson(json)
            }
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("version", SqlValue.Long(version)),
            EventParam("userProperties", SqlValue.StringOrNull(userProperties?.getString()))
        )
    }

    companion object{
        fun init(records: SelectRecords): DbModel {
            // _id becomes idKey, which toList omits, so updateData never changes it.
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val version = (records.getEventValue("version") as SqlValue.Long).aLong
            val properties = (records.getEventValue("userProperties") as SqlValue.StringOrNull).string
                ?.let { UserProperties.fromJson(it) }
            return AbTestsProject(id, projectId, version, properties)
        }

        /**
         * The getter builds a new list on each access.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("version", ColumnTypeLong),
                SelectParameter("userProperties", ColumnTypeStringOrNull),
            )
    }
}
