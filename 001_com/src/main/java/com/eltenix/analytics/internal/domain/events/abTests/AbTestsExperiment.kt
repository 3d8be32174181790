/*
 * Maps an A/B test experiment to a database row and back. toList turns the fields into named SQL
 * values, serializing parameters and conditions to JSON text. The companion's init rebuilds an
 * experiment from a selected row and parses those JSON strings with JsonParser. getColumnsTypes
 * names the columns a select must request, using the same keys that init reads. updateData merges
 * incoming name/value pairs into a snapshot from toList, then copies every known field back out of
 * that snapshot.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.getConditions
import com.eltenix.analytics.internal.backend.repository.getParameters
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray

/**
 * idKey comes from the row's "_id" column and is not among the values toList writes.
 */
class AbTestsExperiment(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var experimentId: Long = -1,
    var creationDate: Long = 0,
    var updateDate: Long = -1,
    var completionDate: Long = 0,
    var isTesting: Boolean = false,
    var parameters: List<Parameter> = listOf(),
    var conditions: List<Condition> = listOf(),
) : DbModel() {

    override fun updateData(eventParams: List<EventParam>) {
        // The snapshot holds the current state, so names absent from eventParams keep their
        // present values when fields are reassigned below.
        val paramsList: List<EventParam> = toList()

        // For each incoming param, only the first snapshot entry with that name and a different
        // value is overwritten. Names that toList does not produce are dropped silently.
        for (param in eventParams) {
            paramsList.find {
                it.name == param.name && it.value != param.value
            }?.value = param.value
        }

        // Each cast expects the SqlValue subtype that toList uses for that name. For example, an
        // incoming "projectId" carrying a SqlValue.String fails with a ClassCastException here.
        paramsList.containsName("projectId")?.let {
            projectId = (it.value as SqlValue.Long).aLong
        }

        paramsList.containsName("experimentId")?.let {
            experimentId = (it.value as SqlValue.Long).aLong
        }

        paramsList.containsName("creationDate")?.let {
            creationDate = (it.value as SqlValue.Long).aLong
        }

        paramsList.containsName("updateDate")?.let {
            updateDate = (it.value as SqlValue.Long).aLong
        }

        paramsList.containsName("completionDate")?.let {
            completionDate = (it.value as SqlValue.Long).aLong
        }

        paramsList.containsName("isTesting")?.let {
            isTesting = (it.value as SqlValue.Boolean).aBoolean
        }

        // Parameters and conditions are re-parsed from JSON even when unchanged. JSONArray throws
        // a JSONException if the text is not a JSON array.
        paramsList.containsName("parameters")?.let {
            parameters = getAbTestsParameter((it.value as SqlValue.String).string)
        }

        paramsList.containsName("conditions")?.let {
            conditions = getAbTestsCondition((it.value as SqlValue.String).string)
        }
    }

    /**
     * The order and names here must stay in step with getColumnsTypes and init, since updateData
     * and init both look values up by these names.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("experimentId", SqlValue.Long(experimentId)),
            EventParam("creationDate", SqlValue.Long(creationDate)),
            EventParam("updateDate", SqlValue.Long(updateDate)),
            EventParam("completionDate", SqlValue.Long(completionDate)),
            EventParam("isTesting", SqlValue.Boolean(isTesting)),
            EventParam("parameters", SqlValue.String(getParameters(parameters))),
            EventParam("conditions", SqlValue.String(getConditions(conditions))),
        )
    }

    /**
     * Delegates to the companion so that instances and static callers share one column list.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    companion object {

        private fun getAbTestsParameter(json: String): List<Parameter> {
            return JsonParser().parseExperimentsParam(JSONArray(json))
        }

        private fun getAbTestsCondition(json: String): List<Condition> {
            val jsonArray = JSONArray(json)
            return JsonParser().parseConditionsParamFromBase(jsonArray)
        }

        /**
         * Every listed column must be present with its expected type, or the cast throws. The
         * parameters and conditions columns must also hold JSON array text.
         */
        fun init(records: SelectRecords): DbModel {
            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val experimentId = (records.getEventValue("experimentId") as SqlValue.Long).aLong
            val creationDate = (records.getEventValue("creationDate") as SqlValue.Long).aLong
            val updateDate = (records.getEventValue("updateDate") as SqlValue.Long).aLong
            val completionDate =
                (records.getEventValue("completionDate") as SqlValue.Long).aLong
            val isTesting = (records.getEventValue("isTesting") as SqlValue.Boolean).aBoolean
            val parameters =
                getAbTestsParameter((records.getEventValue("parameters") as SqlValue.String).string)
            val conditions =
                getAbTestsCondition((records.getEventValue("conditions") as SqlValue.String).string)
            return AbTestsExperiment(
                idKey,
                projectId,
                experimentId,
                creationDate,
                updateDate,
                completionDate,
                isTesting,
                parameters,
                conditions
            )
        }

        /**
         * The list holds the eight persisted columns plus "_id", which init needs for idKey.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("experimentId", ColumnTypeLong),
                SelectParameter("creationDate", ColumnTypeLong),
                SelectParameter("updateDate", ColumnTypeLong),
                SelectParameter("completionDate", ColumnTypeLong),
                SelectParameter("isTesting", ColumnTypeBoolean),
                SelectParameter("parameters", ColumnTypeString),
                SelectParameter("conditions", ColumnTypeString),
            )
        }
    }
}
