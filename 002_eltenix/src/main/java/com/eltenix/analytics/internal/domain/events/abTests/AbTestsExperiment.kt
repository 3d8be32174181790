/*
 * Maps one A/B-test experiment row between a database record and an object. init builds the object
 * from a SelectRecords read with the columns that getColumnsTypes names. toList turns the fields
 * back into named column values, and updateData merges incoming values into that list and reloads
 * the fields from it. Parameters and conditions are stored as JSON array text, written through
 * getParameters and getConditions and read back through JsonParser. The _id column is read into
 * idKey by init but is neither written by toList nor changed by updateData.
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
 * idKey carries the _id column read in init, and each other field maps to the column of the same
 * name.
 */
internal class AbTestsExperiment(override var idKey: Long = -1,
                        var projectId: Long = -1,
                        var experimentId: Long = -1,
                        var creationDate: Long = 0,
                        var updateDate: Long = -1,
                        var completionDate: Long = 0,
                        var isTesting: Boolean = false,
                        var parameters: List<Parameter> = listOf(),
                        var conditions: List<Condition> = listOf()
) : DbModel() {
    override fun updateData(eventParams: List<EventParam>) {
        val oldData = toList()
        // Copy changed values onto the current columns, then read every column back into the fields
        eventParams.forEach {
            // A param replaces a column only when its name matches that column and its value
            // differs, so unknown names are ignored and, with duplicate names, the last one wins.
            // For example, isTesting=true over false changes that column, while a name such as foo
            // adds nothing.
            oldData.firstOrNull { old -> old.name == it.name && old.value != it.value }?.let { rec -> rec.value = it.value }
        }
        // Each cast assumes the merged value has the column's SqlValue kind, and a mismatched kind
        // throws ClassCastException here.
        oldData.containsName("projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        oldData.containsName("experimentId")?.also { experimentId = (it.value as SqlValue.Long).aLong }
        oldData.containsName("creationDate")?.also { creationDate = (it.value as SqlValue.Long).aLong }
        oldData.containsName("updateDate")?.also { updateDate = (it.value as SqlValue.Long).aLong }
        oldData.containsName("completionDate")?.also { completionDate = (it.value as SqlValue.Long).aLong }
        oldData.containsName("isTesting")?.also { isTesting = (it.value as SqlValue.Boolean).aBoolean }
        // Text columns are re-parsed as JSON arrays, so malformed text makes the JSONArray
        // constructor throw.
        oldData.containsName("parameters")?.also { parameters = getAbTestsParameter((it.value as SqlValue.String).string) }
        oldData.containsName("conditions")?.also { conditions = getAbTestsCondition((it.value as SqlValue.String).string) }
    }

    /**
     * Produces every stored column except _id, and updateData edits this list by name, so a field
     * left out here can never be updated.
     */
    override fun toList(): List<EventParam> {
        return listOf(
                EventParam("projectId", SqlValue.Long(projectId)),
                EventParam("experimentId", SqlValue.Long(experimentId)),
                EventParam("creationDate", SqlValue.Long(creationDate)),
                EventParam("updateDate", SqlValue.Long(updateDate)),
                EventParam("completionDate", SqlValue.Long(completionDate)),
                EventParam("isTesting", SqlValue.Boolean(isTesting)),
                EventParam("parameters", SqlValue.String(parameters.getParameters())),
                EventParam("conditions", SqlValue.String(conditions.getConditions()))
        )
    }

    /**
     * Delegates to the companion so instances and the static init path share one column list.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = Companion.getColumnsTypes()

    companion object {
        // A new JsonParser is built on every call, and the string must hold a JSON array.
        private fun getAbTestsParameter(json: String) = JsonParser().parseExperimentsParam(JSONArray(json))
        private fun getAbTestsCondition(json: String) = JsonParser().parseConditionsParamFromBase(JSONArray(json))

        // Reads each column by the names in getColumnsTypes and casts it to the SqlValue kind
        // declared there, for example isTesting to SqlValue.Boolean for ColumnTypeBoolean.
        fun init(records: SelectRecords): DbModel {
            return AbTestsExperiment(
                    (records.getEventValue("_id") as SqlValue.Long).aLong,
                    (records.getEventValue("projectId") as SqlValue.Long).aLong,
                    (records.getEventValue("experimentId") as SqlValue.Long).aLong,
                    (records.getEventValue("creationDate") as SqlValue.Long).aLong,
                    (records.getEventValue("updateDate") as SqlValue.Long).aLong,
                    (records.getEventValue("completionDate") as SqlValue.Long).aLong,
                    (records.getEventValue("isTesting") as SqlValue.Boolean).aBoolean,
                    getAbTestsParameter((records.getEventValue("parameters") as SqlValue.String).string),
                    getAbTestsCondition((records.getEventValue("conditions") as SqlValue.String).string)

            )
        }

        // Declares the selectable columns and their storage types, including _id, which toList
        // leaves out.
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
                    SelectParameter("conditions", ColumnTypeString)
            )
        }
    }
}
