/*
 * Turns a JSON payload and a set of identifiers into request content. The identifiers become a
 * header map, and RequestContent pairs that map with the JSON and the compressor. Optional ids are
 * added only when non-null, and numeric ids are sent as decimal strings. Every map also gets an
 * id-encoding header whose value is "base64".
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.datacompression.IDataCompressor

internal class ContentBuilder constructor(private var dataCompressor: IDataCompressor) :
    IContentBuilder {
    /**
     * DeviceId is always present, and the other six keys appear only when their identifier is
     * non-null. A device with no other ids therefore sends just DeviceId plus the encoding header.
     */
    private fun putHeaders(ids: Identifiers): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers[KEY_DEVICE_ID] = ids.deviceId
        if (ids.previousDeviceId != null) {
            headers[KEY_PREVIOUS_DEVICE_ID] = ids.previousDeviceId
        }
        if (ids.userId != null) {
            headers[KEY_USER_ID] = ids.userId
        }
        if (ids.previousUserId != null) {
            headers[KEY_PREVIOUS_USER_ID] = ids.previousUserId
        }
        if (ids.eltenixId != null) {
            headers[KEY_BACKEND_DEVICE_ID] = ids.eltenixId.toString()
        }
        if (ids.crossPlatformEltenixId != null) {
            headers[KEY_BACKEND_CROSS_PLATFORM_ID] = ids.crossPlatformEltenixId.toString()
        }
        if (ids.eltenixIdTimestamp != null) {
            headers[KEY_ID_TIMESTAMP] = ids.eltenixIdTimestamp.toString()
        }
        // The base64 encoding itself happens later, in RequestContent.base64Headers, and only for
        // the four string id keys.
        headers[encoding] = "base64"
        return headers
    }

    /**
     * A new map and a new RequestContent are built on every call, so nothing is shared between
     * requests.
     */
    override fun getContent(
        json: String,
        ids: Identifiers
    ): IRequestContent {
        val headers = putHeaders(ids)
        return RequestContent(json, headers, dataCompressor)
    }

    /**
     * The four public key names must match the encodingKeys list in RequestContent, because only
     * keys in that list get base64 encoded.
     */
    companion object {
        const val KEY_DEVICE_ID = "DeviceId"
        const val KEY_PREVIOUS_DEVICE_ID = "PreviousDeviceId"
        const val KEY_USER_ID = "UserId"
        const val KEY_PREVIOUS_USER_ID = "PreviousUserId"
        private const val KEY_BACKEND_DEVICE_ID = "EltenixId"
        private const val KEY_BACKEND_CROSS_PLATFORM_ID = "CrossPlatformEltenixId"
        private const val KEY_ID_TIMESTAMP = "EltenixIdTimestamp"
        private const val encoding = "X-Id-Encoding"
    }
}
