/*
 * Holds a snapshot of device, display, locale and advertising attributes and serializes it as a
 * JSON event tagged with the code "di". It implements IEncodable, so callers read code and json.
 * Each read of json builds a fresh JSONObject, adding the creation timestamp and the constructor
 * values in a fixed order. Nullable identifiers are written only when present, and the advertising
 * ID also only when it passes the isInvalidAdvertisingId check. toString applies the same fields
 * and skip rules to produce tab-indented, multi-line text.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

internal data class DeviceInfo(
    val osVersion: String,
    val os: String,
    val displayPpi: Int,
    val displayResolution: String,
    val displayDiagonal: Double,
    val manufacturer: String,
    val model: String,
    val timeZoneOffset: Int,
    val rooted: Int,
    val isLimitAdTrackingEnabled: Boolean,
    val userAgent: String,
    var androidId: String? = null,
    val advertisingId: String?,
    val uuid: String,
    var instanceId: String? = null,
    var deviceType: Int
) : IEncodable {
    /**
     * Fixed tag written as the first key of the serialized JSON, so the receiver can tell which
     * event type the payload holds.
     */
    override val code: String = "di"

    /**
     * Set once when the instance is built, not when json is read. As a body property it is left
     * out of equals, hashCode and copy, so a copied instance gets a new timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String
        get() {
            // A new object on every read means later changes to the var fields androidId,
            // instanceId and deviceType appear in the next serialization.
            val jsonObject = JSONObject()
            jsonObject.accumulate("code", code)
            jsonObject.accumulate("timestamp", timestamp)
            jsonObject.accumulate("osVersion", osVersion)
            jsonObject.accumulate("os", os)
            jsonObject.accumulate("displayPpi", displayPpi)
            jsonObject.accumulate("displayResolution", displayResolution)
            jsonObject.accumulate("displayDiagonal", displayDiagonal)
            jsonObject.accumulate("manufacturer", manufacturer)
            jsonObject.accumulate("model", model)
            jsonObject.accumulate("timeZoneOffset", timeZoneOffset)
            jsonObject.accumulate("rooted", rooted)
            jsonObject.accumulate("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
            jsonObject.accumulate("userAgent", userAgent)
            androidId?.let {
                jsonObject.accumulate("androidId", it)
            }
            advertisingId?.let {
                // An ID rejected by this check is dropped without notice, so the key is simply
                // absent from the output.
                if (!advertisingId.isInvalidAdvertisingId()) {
                    jsonObject.accumulate("advertisingId", advertisingId)
                }
            }
            jsonObject.accumulate("uuid", uuid)
            instanceId?.let {
                jsonObject.accumulate("instanceId", it)
            }
            jsonObject.accumulate("deviceType", deviceType)
            return jsonObject.toString()
        }

    /**
     * Follows the same conditional rules as json, so logged text lists exactly the fields that get
     * serialized.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: $code\n")
        buffer.append("\t timestamp: $timestamp\n")
        buffer.append("\t osVersion: $osVersion\n")
        buffer.append("\t os: $os\n")
        buffer.append("\t displayPpi: $displayPpi\n")
        buffer.append("\t displayResolution: $displayResolution\n")
        buffer.append("\t displayDiagonal: $displayDiagonal\n")
        buffer.append("\t manufacturer: $manufacturer\n")
        buffer.append("\t model: $model\n")
        buffer.append("\t timeZoneOffset: $timeZoneOffset\n")
        buffer.append("\t rooted: $rooted\n")
        buffer.append("\t isLimitAdTrackingEnabled: $isLimitAdTrackingEnabled\n")
        buffer.append("\t userAgent: $userAgent\n")
        androidId?.let {
            buffer.append("\t androidId: $it\n")
        }
        advertisingId?.let {
            if (!advertisingId.isInvalidAdvertisingId()) {
                buffer.append("\t advertisingId: $advertisingId\n")
            }
        }
        buffer.append("\t uuid: $uuid\n")
        instanceId?.let {
            buffer.append("\t instanceId: $it\n")
        }
        buffer.append("\t deviceType: $deviceType\n")
        return buffer.toString()
    }
}
