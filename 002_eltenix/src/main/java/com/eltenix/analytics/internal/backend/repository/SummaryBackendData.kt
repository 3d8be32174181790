/*
 * Pairs a user's identifications with that user's data as one BackendUserData value.
 */
package com.eltenix.analytics.internal.backend.repository

data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData,
) : BackendUserData()
