/*
 * Maps one experiment-state row between its Kotlin fields and the SQLite layer's named values.
 * Reading goes through init, which takes each column of a SelectRecords row by name and casts it
 * to its SqlValue kind. Writing goes through toList, which emits every column but _id, while
 * updateData applies a partial list of named values onto the fields. init and columnsTypes name
 * the same five columns, so a select built from columnsTypes returns what init reads.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Row of abTestExperimentsState: whether the user may still take part in one experiment. The
 * experimentId is the experiment's remote id.
 */
internal data class AbTestsExperimentState(
    override var idKey: Long = -1,
    var userId: Long,
    var experimentId: Long,
    var runAbility: Boolean = true,
    var involvement: String? = null
) : DbModel() {

    /**
     * idKey is left out, so a write built from this list never sets _id.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(USER_ID, SqlValue.Long(userId)),
        EventParam(EXPERIMENT_ID, SqlValue.Long(experimentId)),
        EventParam(RUN_ABILITY, SqlValue.Boolean(runAbility)),
        EventParam(INVOLVEMENT, SqlValue.StringOrNull(involvement))
    )

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    /**
     * Works on a fresh copy from toList, so incoming names that the model lacks are skipped. For a
     * name given twice the last value wins: after A then B, the entry holds B, since B differs
     * from A and overwrites it. The copy is then read back into the fields.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = toList()
        eventParams.forEach { eventParam ->
            list.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }?.value = eventParam.value
        }
        // Each value is cast to the kind toList gives that name, so an incoming value of another
        // SqlValue kind throws ClassCastException here, e.g. SqlValue.Long under runAbility.
        list.containsName(USER_ID)?.also { userId = (it.value as SqlValue.Long).aLong }
        list.containsName(EXPERIMENT_ID)?.also { experimentId = (it.value as SqlValue.Long).aLong }
        list.containsName(RUN_ABILITY)?.also { runAbility = (it.value as SqlValue.Boolean).aBoolean }
        list.containsName(INVOLVEMENT)?.also { involvement = (it.value as SqlValue.StringOrNull).string }
    }

    companion object {
        private const val USER_ID = "userId"
        private const val EXPERIMENT_ID = "experimentId"
        private const val RUN_ABILITY = "runAbility"
        private const val INVOLVEMENT = "involvement"

        /**
         * Builds a model from one selected row. Each value must be the kind columnsTypes declares
         * for it, or its cast throws.
         */
        fun init(records: SelectRecords): DbModel = AbTestsExperimentState(
            idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
            userId = (records.getEventValue(USER_ID) as SqlValue.Long).aLong,
            experimentId = (records.getEventValue(EXPERIMENT_ID) as SqlValue.Long).aLong,
            runAbility = (records.getEventValue(RUN_ABILITY) as SqlValue.Boolean).aBoolean,
            involvement = (records.getEventValue(INVOLVEMENT) as SqlValue.StringOrNull).string
        )

        /**
         * A getter, so every read builds a new list. It includes _id, which toList leaves out,
         * because init needs it to fill idKey.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter(USER_ID, ColumnTypeLong),
                SelectParameter(EXPERIMENT_ID, ColumnTypeLong),
                SelectParameter(RUN_ABILITY, ColumnTypeBoolean),
                SelectParameter(INVOLVEMENT, ColumnTypeStringOrNull)
            )
    }
}
