/*
 * Carries the country value from the user properties the backend sends.
 */
package com.eltenix.analytics.internal.backend

data class BackendUserProperties(
    val country: String
)
