/*
 * Maps one project row between its in-memory fields and the SQLite layer's typed column values.
 * toList turns the fields into named SqlValue parameters for writing. The companion's init
 * rebuilds a Project from a SelectRecords row. columnsTypes tells the select which column names
 * and types to read, so that init's casts match what comes back. updateData merges a list of
 * changed parameters into a fresh toList snapshot and then copies the results back into the
 * mutable fields.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLongOrNull
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey maps to the _id column, which init reads but toList never writes; it holds -1 when a
 * Project is built without a row.
 */
internal data class Project(
    override var idKey: Long = -1L,
    val applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var configuration: ConfigEntry = ConfigEntry.setDefaultConfiguration(),
    var savedTime: Long? = null,
    var isReferralSent: Boolean = false,
    var isMigrated: Boolean = false
) : DbModel() {

    /**
     * Lists ten columns in a fixed order and leaves out _id, so a caller writing a row gets every
     * column except the key.
     */
    override fun toList(): List<EventParam> = mutableListOf<EventParam>().apply {
        add(EventParam("applicationKey", SqlValue.String(applicationKey)))
        add(EventParam("activeUserId", SqlValue.LongOrNull(activeUserId)))
        add(EventParam("trackingAvailable", SqlValue.Boolean(trackingAvailable)))
        add(EventParam("applicationBundle", SqlValue.StringOrNull(applicationBundle)))
        add(EventParam("applicationVersion", SqlValue.StringOrNull(applicationVersion)))
        add(EventParam("applicationBuildVersion", SqlValue.StringOrNull(applicationBuildVersion)))
        // The configuration is stored as a single JSON string, and init turns it back into a
        // ConfigEntry with ConfigEntry.fromJson.
        add(EventParam("configuration", SqlValue.String(configuration.getJson())))
        add(EventParam("isReferralSent", SqlValue.Boolean(isReferralSent)))
        add(EventParam("savedTime", SqlValue.LongOrNull(savedTime)))
        add(EventParam("isMigrated", SqlValue.Boolean(isMigrated)))
    }

    /**
     * Returns the same eleven-entry list as the companion's columnsTypes, with _id included.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun updateData(eventParams: List<EventParam>) {
        // apply the first column with the same name and a different value, then read the columns back
        val params = toList()
        // For each incoming parameter, the inner loop stops at the first snapshot entry with that
        // name whose value differs. Incoming names that toList does not produce are ignored, and
        // when a name is repeated, each later differing value replaces the earlier one.
        eventParams.forEach { param ->
            for (it in params) {
                if (it.name == param.name && it.value != param.value) {
                    it.value = param.value
                    break
                }
            }
        }

        // Each cast below expects the SqlValue subtype that toList used for that name, so an
        // incoming parameter with the right name but a different subtype throws ClassCastException
        // here. Example: passing savedTime as LongOrNull(5) while savedTime is null replaces that
        // snapshot entry and sets savedTime to 5, while the other fields are reassigned their
        // current values.
        var param = params.containsName("activeUserId")
        if (param != null) {
            activeUserId = (param.value as SqlValue.LongOrNull).aLong
        }
        param = params.containsName("trackingAvailable")
        if (param != null) {
            trackingAvailable = (param.value as SqlValue.Boolean).aBoolean
        }
        param = params.containsName("applicationBundle")
        if (param != null) {
            applicationBundle = (param.value as SqlValue.StringOrNull).string
        }
        param = params.containsName("applicationVersion")
        if (param != null) {
            applicationVersion = (param.value as SqlValue.StringOrNull).string
        }
        param = params.containsName("applicationBuildVersion")
        if (param != null) {
            applicationBuildVersion = (param.value as SqlValue.StringOrNull).string
        }
        param = params.containsName("isReferralSent")
        if (param != null) {
            isReferralSent = (param.value as SqlValue.Boolean).aBoolean
        }
        param = params.containsName("savedTime")
        if (param != null) {
            savedTime = (param.value as SqlValue.LongOrNull).aLong
        }
        param = params.containsName("isMigrated")
        if (param != null) {
            isMigrated = (param.value as SqlValue.Boolean).aBoolean
        }
    }

    companion object {

        /**
         * Reads a row in the shape that columnsTypes describes, with each value cast to a fixed
         * SqlValue subtype. A value of another subtype throws ClassCastException rather than
         * falling back to the constructor default.
         */
        fun init(records: SelectRecords): DbModel = Project(
            idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
            applicationKey = (records.getEventValue("applicationKey") as SqlValue.String).string,
            activeUserId = (records.getEventValue("activeUserId") as SqlValue.LongOrNull).aLong,
            trackingAvailable = (records.getEventValue("trackingAvailable") as SqlValue.Boolean).aBoolean,
            applicationBundle = (records.getEventValue("applicationBundle") as SqlValue.StringOrNull).string,
            applicationVersion = (records.getEventValue("applicationVersion") as SqlValue.StringOrNull).string,
            applicationBuildVersion = (records.getEventValue("applicationBuildVersion") as SqlValue.StringOrNull).string,
            configuration = ConfigEntry.fromJson((records.getEventValue("configuration") as SqlValue.String).string),
            isReferralSent = (records.getEventValue("isReferralSent") as SqlValue.Boolean).aBoolean,
            savedTime = (records.getEventValue("savedTime") as SqlValue.LongOrNull).aLong,
            isMigrated = (records.getEventValue("isMigrated") as SqlValue.Boolean).aBoolean
        )

        /**
         * Because this is a getter, each access builds a new list. Its names and types must agree
         * with the casts in init and with the values produced by toList.
         */
        val columnsTypes: List<SelectParameter> get() {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("applicationKey", ColumnTypeString),
                SelectParameter("activeUserId", ColumnTypeLongOrNull),
                SelectParameter("trackingAvailable", ColumnTypeBoolean),
                SelectParameter("applicationBundle", ColumnTypeStringOrNull),
                SelectParameter("applicationVersion", ColumnTypeStringOrNull),
                SelectParameter("applicationBuildVersion", ColumnTypeStringOrNull),
                SelectParameter("configuration", ColumnTypeString),
                SelectParameter("isReferralSent", ColumnTypeBoolean),
                SelectParameter("savedTime", ColumnTypeLongOrNull),
                SelectParameter("isMigrated", ColumnTypeBoolean)
            )
        }
    }

}
