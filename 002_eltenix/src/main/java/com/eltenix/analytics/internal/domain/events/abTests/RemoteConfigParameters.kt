/*
 * Maps one stored remote-configuration record to and from the SQLite layer. toList turns the
 * fields into named SqlValue params, writing the two maps as strings through DefaultParameters and
 * RemoteParameters. init rebuilds an instance from SelectRecords by parsing those strings back
 * with fromJson. updateData merges incoming params into a fresh toList and copies the result back
 * into the fields. getColumnsTypes lists the selected columns, including _id, which toList leaves
 * out.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.DefaultParameters
import com.eltenix.analytics.internal.backend.repository.RemoteParameters
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey, projectId and userId default to -1 and remoteVersion to 0; idKey is filled from the _id
 * column by init but is never written by toList.
 */
data class RemoteConfigParameters(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var userId: Long = -1,
    var remoteVersion: Long = 0L,
    var defaults: Map<String, Any> = mapOf(),
    var parameters: Map<String, Any> = mapOf(),
    var isInvalidated: Boolean = false
) : DbModel() {

    override fun updateData(eventParams: List<EventParam>) {
        // params starts from the current field values, so a field not named in eventParams is
        // reassigned its own value, and names that toList does not produce are ignored.
        val params = this.toList()
        eventParams.forEach { p ->
            params.find {
                // Only differing values are copied; for example, with userId 3 and an incoming
                // userId of SqlValue.Long(7), the entry becomes 7 and the block below sets userId
                // to 7.
                it.name == p.name && it.value != p.value
            }?.let {
                it.value = p.value
            }
        }

        // Each cast assumes the param carries the matching SqlValue subtype; any other type throws
        // ClassCastException.
        params.containsName("projectId")?.let {
            projectId = (it.value as SqlValue.Long).aLong
        }
        params.containsName("userId")?.let {
            userId = (it.value as SqlValue.Long).aLong
        }
        params.containsName("remoteVersion")?.let {
            remoteVersion = (it.value as SqlValue.Long).aLong
        }
        // The maps round-trip through text: fromJson here parses the string that toList built with
        // toString.
        params.containsName("defaults")?.let {
            this.defaults = DefaultParameters.fromJson((it.value as SqlValue.String).string).defaults
        }
        params.containsName("parameters")?.let {
            this.parameters = RemoteParameters.fromJson((it.value as SqlValue.String).string).parameters
        }
        params.containsName("isInvalidated")?.let {
            isInvalidated = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    /**
     * Produces six params in a fixed order without _id.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(
            name = "projectId",
            value = SqlValue.Long(this.projectId)
        ),
        EventParam(
            name = "userId",
            value = SqlValue.Long(this.userId)
        ),
        EventParam(
            name = "remoteVersion",
            value = SqlValue.Long(this.remoteVersion)
        ),
        EventParam(
            name = "defaults",
            value = SqlValue.String(DefaultParameters(this.defaults).toString())
        ),
        EventParam(
            name = "parameters",
            value = SqlValue.String(RemoteParameters(this.parameters).toString())
        ),
        EventParam(
            name = "isInvalidated",
            value = SqlValue.Boolean(this.isInvalidated)
        )
    )

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    companion object {
        /**
         * Every column must be present with the expected SqlValue type or the cast fails; _id
         * becomes idKey.
         */
        fun init(records: SelectRecords): DbModel {
            val defaults = records.getEventValue("defaults") as SqlValue.String
            val parameters = records.getEventValue("parameters") as SqlValue.String
            val id = records.getEventValue("_id") as SqlValue.Long
            val projectId = records.getEventValue("projectId") as SqlValue.Long
            val userId = records.getEventValue("userId") as SqlValue.Long
            val remoteVersion = records.getEventValue("remoteVersion") as SqlValue.Long

            return RemoteConfigParameters(
                idKey = id.aLong,
                projectId = projectId.aLong,
                userId = userId.aLong,
                remoteVersion = remoteVersion.aLong,
                defaults = DefaultParameters.fromJson(defaults.string).defaults,
                parameters = RemoteParameters.fromJson(parameters.string).parameters,
                isInvalidated = (records.getEventValue("isInvalidated") as SqlValue.Boolean).aBoolean
            )
        }

        /**
         * The trailing numbers mark each column's position in this list.
         */
        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),//0
            SelectParameter("projectId", ColumnTypeLong),//1
            SelectParameter("userId", ColumnTypeLong),//2
            SelectParameter("remoteVersion", ColumnTypeLong),//3
            SelectParameter("defaults", ColumnTypeString),//4
            SelectParameter("parameters", ColumnTypeString),//5
            SelectParameter("isInvalidated", ColumnTypeBoolean)//6
        )
    }
}
