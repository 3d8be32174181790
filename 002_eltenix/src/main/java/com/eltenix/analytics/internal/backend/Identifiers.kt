/*
 * Bundles device and user identifiers, current and previous, into one value.
 */
package com.eltenix.analytics.internal.backend

/**
 * Mutating any var field changes equals and hashCode results.
 */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,
    var platformKey: String? = null,
    var isValid: Boolean,
)
