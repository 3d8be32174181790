/*
 * Maps a payment's project id and order id to and from a storage row. toList and getColumnsTypes
 * use the same column names, and getColumnsTypes adds "_id" first. init builds an instance from
 * selected records, and updateData applies incoming params through the toList layout. idKey is not
 * part of toList, so updateData never changes it.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * As a data class, its equality and copy cover idKey, projectId and orderId.
 */
data class PaymentMark(
    override var idKey: Long = -1,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    override fun toList(): List<EventParam> =
        listOf(
            EventParam(PROJECT_ID, SqlValue.Long(projectId)),
            EventParam(ORDER_ID, SqlValue.String(orderId))
        )

    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * Params with unknown names are skipped, and when a name repeats the last one wins: starting
     * from projectId 5, params projectId=7 then projectId=9 leave projectId at 9.
     */
    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values onto the first matching param, then read them back into the fields
        val list = this.toList()
        eventParams.forEach { eventParam ->
            list.firstOrNull { param ->
                param.name == eventParam.name && param.value != eventParam.value
            }?.value = eventParam.value
        }
        list.containsName(PROJECT_ID)?.also {
            // A value of another SqlValue kind under this name makes the cast throw.
            projectId = (it.value as SqlValue.Long).aLong
        }
        list.containsName(ORDER_ID)?.also {
            orderId = (it.value as SqlValue.String).string
        }
    }

    companion object {
        private const val PROJECT_ID = "projectId"
        private const val ORDER_ID = "orderId"

        /**
         * Each column must hold the SqlValue kind it is cast to here, or the cast throws.
         */
        fun init(records: SelectRecords): DbModel =
            PaymentMark(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                projectId = (records.getEventValue(PROJECT_ID) as SqlValue.Long).aLong,
                orderId = (records.getEventValue(ORDER_ID) as SqlValue.String).string
            )

        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter(PROJECT_ID, ColumnTypeLong),
            SelectParameter(ORDER_ID, ColumnTypeString)
        )
    }
}
