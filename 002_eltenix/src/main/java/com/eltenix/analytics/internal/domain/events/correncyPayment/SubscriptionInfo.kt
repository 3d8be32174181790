/*
 * Maps a project id and an alreadySendRestoreEvent flag to and from a storage row. getColumnsTypes
 * lists "_id" followed by the same names toList uses. init rebuilds an instance from selected
 * records, and updateData merges incoming params through the toList layout. idKey is not in
 * toList, so only the constructor and init set it.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * A plain class, so equality is by reference. idKey defaults to 1 and the flag to false.
 */
class SubscriptionInfo(
    override var idKey: Long = 1,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {

    /**
     * Params with unknown names do nothing. When the same name repeats the last one wins, so flag
     * params false then true leave alreadySendRestoreEvent true.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values onto the first matching param, then read them back into the fields
        val list = this.toList()
        eventParams.forEach { innerParam ->
            list.firstOrNull { param ->
                param.name == innerParam.name && param.value != innerParam.value
            }?.value = innerParam.value
        }
        list.containsName(PROJECT_ID)?.also {
            projectId = (it.value as SqlValue.Long).aLong
        }
        list.containsName(COLUMN_ALREADY_SEND_RESTORE_EVENT)?.also {
            // A non-Boolean SqlValue under this name makes the cast throw.
            alreadySendRestoreEvent = (it.value as SqlValue.Boolean).aBoolean
        }
    }

    override fun toList(): List<EventParam> =
        listOf(
            EventParam(PROJECT_ID, SqlValue.Long(projectId)),
            EventParam(COLUMN_ALREADY_SEND_RESTORE_EVENT, SqlValue.Boolean(alreadySendRestoreEvent))
        )

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    companion object {
        private const val PROJECT_ID = "projectId"
        private const val COLUMN_ALREADY_SEND_RESTORE_EVENT = "alreadySendRestoreEvent"

        // Every column must hold the SqlValue kind it is cast to here, or construction throws.
        fun init(records: SelectRecords): DbModel =
            SubscriptionInfo(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                projectId = (records.getEventValue(PROJECT_ID) as SqlValue.Long).aLong,
                alreadySendRestoreEvent = (records.getEventValue(COLUMN_ALREADY_SEND_RESTORE_EVENT) as SqlValue.Boolean).aBoolean
            )

        fun getColumnsTypes(): List<SelectParameter> =
            listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter(PROJECT_ID, ColumnTypeLong),
                SelectParameter(COLUMN_ALREADY_SEND_RESTORE_EVENT, ColumnTypeBoolean)
            )
    }
}
