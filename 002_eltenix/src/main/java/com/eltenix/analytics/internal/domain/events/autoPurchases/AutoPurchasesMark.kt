/*
 * Maps a row of order marks, keyed by project id and order id, to and from the SQLite layer's
 * named values. init reads a selected row into a new model, and toList gives every column but _id
 * for writing. updateData overwrites fields from a partial list of named values. A stored mark is
 * identified by its project and order, which toList and updateData both carry.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of autoPurchasesMarks: an order already reported as an automatic purchase. Same layout as
 * PaymentMark, in its own table.
 */
internal data class AutoPurchasesMark(
    override var idKey: Long = -1,
    var projectId: Long,
    var orderId: String
) : DbModel() {

    override fun toList(): List<EventParam> = listOf(
        EventParam(PROJECT_ID, SqlValue.Long(projectId)),
        EventParam(ORDER_ID, SqlValue.String(orderId))
    )

    /**
     * Delegates to the companion function, which builds a new list on each call.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()

    /**
     * Incoming names other than projectId and orderId are skipped, and a repeated name keeps its
     * last value. Values must be SqlValue.Long and SqlValue.String respectively, or the casts
     * below throw.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { eventParam ->
            list.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }?.value = eventParam.value
        }
        list.containsName(PROJECT_ID)?.also { projectId = (it.value as SqlValue.Long).aLong }
        list.containsName(ORDER_ID)?.also { orderId = (it.value as SqlValue.String).string }
    }

    companion object {
        private const val PROJECT_ID = "projectId"
        private const val ORDER_ID = "orderId"

        /**
         * orderId is read as a non-null string column, so a value that comes back as any other
         * SqlValue kind makes the cast throw.
         */
        fun init(records: SelectRecords): DbModel = AutoPurchasesMark(
            idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
            projectId = (records.getEventValue(PROJECT_ID) as SqlValue.Long).aLong,
            orderId = (records.getEventValue(ORDER_ID) as SqlValue.String).string
        )

        /**
         * _id comes first here although toList never writes it, since init needs it to fill idKey.
         */
        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter(PROJECT_ID, ColumnTypeLong),
            SelectParameter(ORDER_ID, ColumnTypeString)
        )
    }
}
