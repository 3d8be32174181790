/*
 * Holds a device's identifiers: fixed device and user ids with their previous values, plus
 * assignable ids and a validity flag.
 */
package com.eltenix.analytics.internal.backend

data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,

    // assignable

    var eltenixId: Long? = null,
    var crossPlatformEltenixId: Long? = null,
    var eltenixIdTimestamp: Long? = null,

    var isValid: Boolean
)
