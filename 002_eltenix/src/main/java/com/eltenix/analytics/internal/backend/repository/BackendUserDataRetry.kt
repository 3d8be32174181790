package com.eltenix.analytics.internal.backend.repository

/**
 * Identification result asking for a retry after the given retryAfter value.
 */
data class BackendUserDataRetry(val retryAfter: Long) : BackendUserData()
