/*
 * Database model for a per-user tutorial step mark. init rebuilds one from a row read with the
 * columns listed by getColumnsTypes. toList gives the values to write, and updateData merges
 * incoming parameters back into the userId and step fields.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey defaults to -1 when not given, while init always passes the stored _id.
 */
class TutorialMark(override var idKey: Long = -1, var userId: Long, var step: Int) : DbModel() {
    companion object {
        fun init(records: SelectRecords): DbModel {
            // Each cast assumes the column type declared in getColumnsTypes, and a different
            // SqlValue variant throws ClassCastException.
            val id = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val step = (records.getEventValue("step") as SqlValue.Int).anInt

            return TutorialMark(id, userId, step)
        }

        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("step", ColumnTypeInt)
            )
        }
    }

    override fun getModelColumnsTypes() = getColumnsTypes()

    /**
     * _id is left out, so only userId and step are written as parameters.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("step", SqlValue.Int(step))
        )
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Works on a fresh list from toList, overwrites matching entries in place and then copies
        // them back into the fields. Names other than userId and step are ignored. For example,
        // with step 1 and params [step=Int(3)], step becomes 3 and userId stays as it was.
        val storedDbModel = toList()
        eventParams.forEach { update ->
            storedDbModel.find { i ->
                i.name == update.name && i.value != update.value
            }?.value = update.value
        }
        storedDbModel.containsName("userId")?.let {
            this.userId = (it.value as SqlValue.Long).aLong
        }
        storedDbModel.containsName("step")?.let {
            this.step = (it.value as SqlValue.Int).anInt
        }
    }
}
