/*
 * Stores a batch of Package entries as one database row and serialises them as a payload. The row
 * holds userId, uuid and the packages as the JSON text packagesJson. init reads a selected row
 * back and decodes packagesJson into Package objects, while toList and updateData map the fields
 * to and from EventParam values. The json and jsonObject getters rebuild the payload from the
 * packages list on every read, not from packagesJson.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class Report(
    idKey: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: List<Package>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(), IEncodable {

    /**
     * Comes from the constructor and is -1 by default; init passes in the value of the _id column.
     */
    override var idKey: Long = idKey
    override val code: String = ""
    /**
     * Yields {"packages":[...]} with one encoded object per package, in list order, and an empty
     * list gives an empty array.
     */
    override val json: String
        get() {
            val jsonArray = JSONArray()
            packages.forEach { jsonArray.put(it.encode()) }
            val jsonObject = JSONObject()
            jsonObject.accumulate("packages", jsonArray)
            return jsonObject.toString()
        }

    val jsonObject: JSONObject
        get() {
            val jsonArray = JSONArray()
            packages.forEach { jsonArray.put(it.encode()) }
            val jsonObject = JSONObject()
            jsonObject.accumulate("packages", jsonArray)
            return jsonObject
        }

    /**
     * idKey is left out, so writes cover only the three data columns, while columnsTypes also
     * lists _id for reads.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("packagesJson", SqlValue.StringOrNull(packagesJson)),
        EventParam("uuid", SqlValue.String(uuid))
    )

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes

    var identifiers: Identifiers? = null
    var appKey: String? = null

    /**
     * Works on a fresh copy from toList, where each incoming param overwrites the first entry with
     * the same name whose value differs, and the three fields are then read back. For example, a
     * userId param of 7 over a current 5 sets userId to 7. Each cast throws if a param carries the
     * wrong SqlValue type.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val list = this.toList()
        for (param in eventParams) {
            list.firstOrNull { it.name == param.name && it.value != param.value }?.let { match ->
                match.value = param.value
            }
        }
        containsName(list, "userId")?.apply { userId = (this.value as SqlValue.Long).aLong }
        containsName(list, "packagesJson")?.apply { packagesJson = (this.value as SqlValue.StringOrNull).string }
        containsName(list, "uuid")?.apply { uuid = (this.value as SqlValue.String).string }
    }

    companion object {
        fun init(records: SelectRecords): DbModel {
            val packages = mutableListOf<Package>()
            // A null packagesJson leaves packages empty; otherwise every element of its packages
            // array must be an object, or the cast throws.
            val packagesJson = (records.getEventValue("packagesJson") as SqlValue.StringOrNull).string
            packagesJson?.let { str ->
                val packArray = JSONObject(str).getJSONArray("packages")
                for (i in 0 until packArray.length()) {
                    val packObj = packArray.get(i) as JSONObject
                    packages.add(Package.decode(packObj))
                }
            }

            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val uuid = (records.getEventValue("uuid") as SqlValue.String).string

            return Report(idKey, userId, packagesJson, packages, uuid)
        }

        val columnsTypes: List<SelectParameter> get() = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("packagesJson", ColumnTypeStringOrNull),
            SelectParameter("uuid", ColumnTypeString),
        )
    }
}
