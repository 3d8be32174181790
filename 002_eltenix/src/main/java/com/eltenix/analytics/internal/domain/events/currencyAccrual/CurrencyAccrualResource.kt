/*
 * Maps a currency accrual record to and from a SQLite row. toList gives the values to store,
 * columnsTypes lists the columns a select reads, and init rebuilds an instance from the selected
 * records. updateData applies a partial set of named values: it writes them into the EventParam
 * list that toList builds, then copies that list back into the fields. All four look values up by
 * string, so a column name must be spelled the same in each.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey and userId default to -1, and timestamp defaults to the clock at construction; init
 * replaces all three with stored values.
 */
data class CurrencyAccrualResource (
    override var idKey: Long = -1L,
    override var userId: Long = -1L,
    val type: DTDAccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long = System.currentTimeMillis()
): DbModel(), IDeleteByUserId {

    /**
     * idKey is left out, so the "_id" column is read only through columnsTypes and init; type is
     * stored as its numeric value.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("type", SqlValue.Long(type.value)),
            EventParam("name", SqlValue.String(name)),
            EventParam("amount", SqlValue.Long(amount)),
            EventParam("source", SqlValue.String(source)),
            EventParam("timestamp", SqlValue.Long(timestamp))
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    /**
     * Each incoming param sets the first entry with the same name; names not in toList are
     * ignored, and with duplicate names the last value wins. Example: amount is 10 and eventParams
     * holds ("amount", Long 50); the amount entry becomes 50, and the read-back below sets amount
     * to 50. type is not read back, so an incoming "type" has no effect.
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

        // Each cast throws ClassCastException if a value arrives as another SqlValue variant, e.g.
        // a String under "amount".
        models.containsName("userId")?.let{userId = (it.value as SqlValue.Long).aLong }
        models.containsName("name")?.let{name = (it.value as SqlValue.String).string}
        models.containsName("amount")?.let{amount = (it.value as SqlValue.Long).aLong}
        models.containsName("source")?.let{source = (it.value as  SqlValue.String).string}
        models.containsName("timestamp")?.let{timestamp = (it.value as SqlValue.Long).aLong}
    }

    override fun toString(): String
        = "\t\t " +
            "\n\tuserId:$userId" +
            "\n\ttype:$type" +
            "\n\tname:$name" +
            "\n\tamount:$amount" +
            "\n\tsource:$source"
    companion object {

        /**
         * Each cast expects the variant given for that column in columnsTypes.
         */
        fun init(records: SelectRecords): DbModel
            = CurrencyAccrualResource(
                idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                type = (records.getEventValue("type") as SqlValue.Long).aLong.getAccrualType(),
                name = (records.getEventValue("name") as SqlValue.String).string,
                amount = (records.getEventValue("amount") as SqlValue.Long).aLong,
                source = (records.getEventValue("source") as SqlValue.String).string,
                timestamp = (records.getEventValue("timestamp") as SqlValue.Long).aLong
            )

        val columnsTypes: List<SelectParameter>
            = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("type", ColumnTypeLong),
                SelectParameter("name", ColumnTypeString),
                SelectParameter("amount", ColumnTypeLong),
                SelectParameter("source", ColumnTypeString),
                SelectParameter("timestamp", ColumnTypeLong)
            )
    }
}
