/*
 * Maps one device-identity row between the SQLite layer and a mutable Kotlin model. toList turns
 * the fields into named SqlValue params for writing, and init builds a model from a selected row
 * by casting each column to its expected SqlValue subtype. columnsTypes lists the columns to
 * select, including "_id", which toList leaves out. updateData merges incoming params by name onto
 * a fresh snapshot, then copies the snapshot back into the fields. Column names must stay in step
 * across toList, init, updateData and columnsTypes.
 */
package com.eltenix.analytics.internal.domain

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
 * idKey keeps -1L until init sets it from the row's "_id" column.
 */
data class DeviceIdentifiers(
    override var idKey: Long = -1L,
    var projectId: Long,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
    var uuid: String,
    var isValid: Boolean = true,
) : DbModel() {

    /**
     * The row key idKey is not in this list, so written params never carry it. The other columns
     * appear in the same order as in columnsTypes.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("deviceIdentifier", SqlValue.String(deviceIdentifier)),
        EventParam("previousDeviceIdentifier", SqlValue.StringOrNull(previousDeviceIdentifier)),
        EventParam("eltenixId", SqlValue.LongOrNull(eltenixId)),
        EventParam("crossPlatformEltenixId", SqlValue.LongOrNull(crossPlatformEltenixId)),
        EventParam("eltenixIdTimestamp", SqlValue.LongOrNull(eltenixIdTimestamp)),
        EventParam("uuid", SqlValue.String(uuid)),
        EventParam("isValid", SqlValue.Boolean(isValid)),
    )

    /**
     * Returns the companion's list, so any read of this model selects exactly the columns that
     * init casts.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    override fun updateData(eventParams: List<EventParam>) {
        // toList builds new EventParam objects on each call, so setting values in this snapshot
        // leaves the fields untouched until they are read back below.
        val currentEventParams = toList()
        eventParams.forEach { param ->
            currentEventParams.find { it.name == param.name && it.value != param.value }?.let {
                it.value = param.value
            }
        }
        // Fields are read back from the current params, updated with the incoming values above
        currentEventParams.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        // Each cast expects an incoming value of the same SqlValue subtype that toList uses for
        // that name. Any other subtype throws ClassCastException partway through, leaving the
        // earlier fields already changed.
        currentEventParams.containsName("deviceIdentifier")?.let {
            deviceIdentifier = (it.value as SqlValue.String).string
        }
        currentEventParams.containsName("previousDeviceIdentifier")?.let {
            previousDeviceIdentifier = (it.value as SqlValue.StringOrNull).string
        }
        currentEventParams.containsName("eltenixId")?.let { eltenixId = (it.value as SqlValue.LongOrNull).aLong }
        currentEventParams.containsName("crossPlatformEltenixId")?.let {
            crossPlatformEltenixId = (it.value as SqlValue.LongOrNull).aLong
        }
        currentEventParams.containsName("eltenixIdTimestamp")?.let {
            eltenixIdTimestamp = (it.value as SqlValue.LongOrNull).aLong
        }
        currentEventParams.containsName("uuid")?.let { uuid = (it.value as SqlValue.String).string }
        currentEventParams.containsName("isValid")?.let { isValid = (it.value as SqlValue.Boolean).aBoolean }
    }

    companion object {
        /**
         * Nullable columns are read as the OrNull subtypes, so null ids and timestamps pass
         * through as null.
         */
        fun init(records: SelectRecords): DbModel = DeviceIdentifiers(
            idKey = (records.getEventValue("_id") as SqlValue.Long).aLong,
            projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong,
            deviceIdentifier = (records.getEventValue("deviceIdentifier") as SqlValue.String).string,
            previousDeviceIdentifier = (records.getEventValue("previousDeviceIdentifier") as SqlValue.StringOrNull).string,
            eltenixId = (records.getEventValue("eltenixId") as SqlValue.LongOrNull).aLong,
            crossPlatformEltenixId = (records.getEventValue("crossPlatformEltenixId") as SqlValue.LongOrNull).aLong,
            eltenixIdTimestamp = (records.getEventValue("eltenixIdTimestamp") as SqlValue.LongOrNull).aLong,
            uuid = (records.getEventValue("uuid") as SqlValue.String).string,
            isValid = (records.getEventValue("isValid") as SqlValue.Boolean).aBoolean,
        )

        /**
         * This getter builds a new list on every access.
         */
        val columnsTypes: List<SelectParameter> get() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("deviceIdentifier", ColumnTypeString),
            SelectParameter("previousDeviceIdentifier", ColumnTypeStringOrNull),
            SelectParameter("eltenixId", ColumnTypeLongOrNull),
            SelectParameter("crossPlatformEltenixId", ColumnTypeLongOrNull),
            SelectParameter("eltenixIdTimestamp", ColumnTypeLongOrNull),
            SelectParameter("uuid", ColumnTypeString),
            SelectParameter("isValid", ColumnTypeBoolean),
        )
    }
}
