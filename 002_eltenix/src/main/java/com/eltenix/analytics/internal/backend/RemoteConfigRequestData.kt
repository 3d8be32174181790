/*
 * Builds the JSON request body for remote config, nesting SDK versions and the user card as child
 * objects.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject

data class RemoteConfigRequestData(
    val sdkBody: Versions,
    val userCard: BackendUserCard
) {
    fun getJson(): String = JSONObject().apply {
        accumulate("sdkBody", JSONObject(sdkBody.json))
        accumulate("userCard", JSONObject(userCard.getJson()))
    }.toString()
}
