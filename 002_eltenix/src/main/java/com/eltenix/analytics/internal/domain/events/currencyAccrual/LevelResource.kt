/*
 * Maps a level resource record to and from a SQLite row: a userId, a LevelResourceType, a name and
 * an amount. It has the same shape as the currency accrual model but no source or timestamp.
 * toList gives the stored values, getColumnsTypes the selected columns, and init rebuilds an
 * instance from a select. updateData writes named values into the toList entries and then copies
 * them back into the fields.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class LevelResource(
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    val type: LevelResourceType,
    var name: String,
    var amount: Long
): DbModel(), IDeleteByUserId {

    /**
     * idKey is left out; "_id" appears only in getColumnsTypes and init, and type is stored as its
     * number.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("type", SqlValue.Long(type.value)),
            EventParam("name", SqlValue.String(name)),
            EventParam("amount", SqlValue.Long(amount))
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    /**
     * Only name and amount are copied back, so incoming userId or type values are dropped. Unknown
     * names are ignored, the last duplicate wins, and a value of the wrong SqlValue variant throws
     * ClassCastException.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val models = toList()

        for (param in eventParams) {
            for (item in models) {
                if (item.name == param.name && item.value != param.value) {
                    item.value = param.value
                    break
                }
            }
        }

        models.containsName("name")?.let { name = (it.value as SqlValue.String).string }
        models.containsName("amount")?.let { amount = (it.value as SqlValue.Long).aLong }
    }

    override fun toString(): String
        = "\t\t " +
            "\n\tuserId:$userId" +
            "\n\ttype:$type" +
            "\n\tname:$name" +
            "\n\tamount:$amount"

    companion object {

        /**
         * type goes through LevelResourceType.fromLong, which throws for a stored number outside 0
         * to 2.
         */
        fun init(records: SelectRecords): DbModel
            = LevelResource(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                type = LevelResourceType.fromLong((records.getEventValue("type") as SqlValue.Long).aLong),
                name = (records.getEventValue("name") as SqlValue.String).string,
                amount = (records.getEventValue("amount") as SqlValue.Long).aLong,
            )

        /**
         * Builds a new list on each call.
         */
        fun getColumnsTypes(): List<SelectParameter>
            = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("type", ColumnTypeLong),
                SelectParameter("name", ColumnTypeString),
                SelectParameter("amount", ColumnTypeLong)
            )
    }
}
