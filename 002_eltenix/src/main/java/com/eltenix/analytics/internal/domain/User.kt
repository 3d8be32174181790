/*
 * Maps one users row between the Kotlin object and SQLite values. toList writes the fields as
 * typed SqlValues, and updateData merges a partial list of such values back into the fields. init
 * builds a User from a row read with the column list in columnsTypes. The SqlValue subtype of each
 * column must agree in all four places, because the reads cast without checking. balanceIsSent
 * lives only in the object, so it starts false on every User built by init.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.UserEntry

/**
 * Row model of the users table. idKey is the _id column, read by init but never written by toList.
 */
data class User(
    override var idKey: Long = -1,
    var projectId: Long,
    var level: Int = 1,
    var sessionId: Long? = null,
    var userId: String?,
    var previousUserId: String? = null,
    var lastForegroundTime: Long? = null,
    var lastBackgroundTime: Long? = null,
    var isDefaultUser: Boolean = false,
    var resourceAggregationEnable: Boolean = true
) : DbModel() {

    /**
     * Kept in memory only; it has no column.
     */
    var balanceIsSent: Boolean = false

    /**
     * The order and SqlValue subtypes here must match columnsTypes, minus _id, since updateData
     * and init cast each column back to exactly these subtypes.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(UserEntry.projectId, SqlValue.Long(projectId)),
        EventParam(UserEntry.level, SqlValue.Int(level)),
        EventParam(UserEntry.sessionId, SqlValue.LongOrNull(sessionId)),
        EventParam(UserEntry.userId, SqlValue.StringOrNull(userId)),
        EventParam(UserEntry.previousUserId, SqlValue.StringOrNull(previousUserId)),
        EventParam(UserEntry.lastForegroundTime, SqlValue.LongOrNull(lastForegroundTime)),
        EventParam(UserEntry.lastBackgroundTime, SqlValue.LongOrNull(lastBackgroundTime)),
        EventParam(UserEntry.isDefaultUser, SqlValue.Boolean(isDefaultUser)),
        EventParam(UserEntry.isResourceAggregationEnable, SqlValue.Boolean(resourceAggregationEnable))
    )

    /**
     * The companion getter builds a new list on every call, so changing the result does not affect
     * later calls.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun updateData(eventParams: List<EventParam>) {
        // The current values serve as a template. Only incoming params whose name matches a users
        // column and whose value differs replace a template value, and unknown names are ignored.
        // If the same name arrives twice, the later one wins when its value differs.
        val params = toList()
        eventParams.forEach { param ->
            params.find { it.name == param.name && it.value != param.value }?.value = param.value
        }
        // Every column is copied back from the merged template, so columns not passed in are
        // rewritten with their own current value. An incoming value of a different SqlValue
        // subtype than toList uses fails this cast with ClassCastException; for example,
        // SqlValue.Long for level fails.
        params.containsName(UserEntry.projectId)?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName(UserEntry.level)?.let { level = (it.value as SqlValue.Int).anInt }
        // SqlValue.LongOrNull may carry null, which clears sessionId. The same holds for the other
        // nullable columns.
        params.containsName(UserEntry.sessionId)?.let { sessionId = (it.value as SqlValue.LongOrNull).aLong }
        params.containsName(UserEntry.userId)?.let { userId = (it.value as SqlValue.StringOrNull).string }
        params.containsName(UserEntry.previousUserId)?.let {
            previousUserId = (it.value as SqlValue.StringOrNull).string
        }
        params.containsName(UserEntry.lastForegroundTime)?.let {
            lastForegroundTime = (it.value as SqlValue.LongOrNull).aLong
        }
        params.containsName(UserEntry.lastBackgroundTime)?.let {
            lastBackgroundTime = (it.value as SqlValue.LongOrNull).aLong
        }
        params.containsName(UserEntry.isDefaultUser)?.let { isDefaultUser = (it.value as SqlValue.Boolean).aBoolean }
        params.containsName(UserEntry.isResourceAggregationEnable)?.let {
            resourceAggregationEnable = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    companion object {
        /**
         * Each column in columnsTypes must be present in records with the listed type, or the cast
         * throws. The result is typed as DbModel, so callers cast it to User.
         */
        fun init(records: SelectRecords): DbModel = User(
            idKey = (records.getEventValue(UserEntry.id) as SqlValue.Long).aLong,
            projectId = (records.getEventValue(UserEntry.projectId) as SqlValue.Long).aLong,
            level = (records.getEventValue(UserEntry.level) as SqlValue.Int).anInt,
            sessionId = (records.getEventValue(UserEntry.sessionId) as SqlValue.LongOrNull).aLong,
            userId = (records.getEventValue(UserEntry.userId) as SqlValue.StringOrNull).string,
            previousUserId = (records.getEventValue(UserEntry.previousUserId) as SqlValue.StringOrNull).string,
            lastForegroundTime = (records.getEventValue(UserEntry.lastForegroundTime) as SqlValue.LongOrNull).aLong,
            lastBackgroundTime = (records.getEventValue(UserEntry.lastBackgroundTime) as SqlValue.LongOrNull).aLong,
            isDefaultUser = (records.getEventValue(UserEntry.isDefaultUser) as SqlValue.Boolean).aBoolean,
            resourceAggregationEnable =
                (records.getEventValue(UserEntry.isResourceAggregationEnable) as SqlValue.Boolean).aBoolean
        )

        /**
         * Unlike toList, this includes _id so that init can fill idKey.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter(UserEntry.id, ColumnTypeLong),
                SelectParameter(UserEntry.projectId, ColumnTypeLong),
                SelectParameter(UserEntry.level, ColumnTypeInt),
                SelectParameter(UserEntry.sessionId, ColumnTypeLongOrNull),
                SelectParameter(UserEntry.userId, ColumnTypeStringOrNull),
                SelectParameter(UserEntry.previousUserId, ColumnTypeStringOrNull),
                SelectParameter(UserEntry.lastForegroundTime, ColumnTypeLongOrNull),
                SelectParameter(UserEntry.lastBackgroundTime, ColumnTypeLongOrNull),
                SelectParameter(UserEntry.isDefaultUser, ColumnTypeBoolean),
                SelectParameter(UserEntry.isResourceAggregationEnable, ColumnTypeBoolean)
            )
    }
}
