package com.eltenix.analytics.internal.backend.repository

/**
 * The backend answered 422 to the identification request; asking again will not help.
 */
object DoNotRetryBackendUserData : BackendUserData()
