/*
 * Identification result that carries a retryAfter value.
 */
package com.eltenix.analytics.internal.backend.repository

data class BackendUserDataRetry(val retryAfter : Long) : BackendUserData()
