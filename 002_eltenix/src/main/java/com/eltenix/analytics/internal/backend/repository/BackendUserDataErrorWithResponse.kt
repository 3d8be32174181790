package com.eltenix.analytics.internal.backend.repository

/**
 * Identification failure carrying the HTTP response code and an optional message.
 */
data class BackendUserDataErrorWithResponse(val response: Int, val message: String?) : BackendUserData()
