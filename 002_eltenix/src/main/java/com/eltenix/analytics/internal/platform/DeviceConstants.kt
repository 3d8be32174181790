/*
 * Bundles device-level values into one immutable data-class record, which gives it value-based
 * equals, hashCode, toString and copy.
 */
package com.eltenix.analytics.internal.platform

/**
 * Every field is val, so changing a value means building a new instance with copy(); the generated
 * toString prints every field, including androidId and macAddress.
 */
data class DeviceConstants(val androidId: String,
                           val deviceVersionKey: String,
                           val eltenixUDID: String,
                           val isRooted: Boolean,
                           val language: String,
                           val macAddress: String,
                           val manufacturer: String,
                           val model: String,
                           val odin: String,
                           val osKey: String,
                           val timezoneOffset: Int,
                           val userAgent: String,
                           val deviceType: Int)
