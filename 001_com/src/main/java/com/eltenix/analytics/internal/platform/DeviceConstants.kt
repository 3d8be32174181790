/*
 * Holds one immutable snapshot of device and platform properties; as a data class it compares,
 * hashes and copies by value.
 */
package com.eltenix.analytics.internal.platform

data class DeviceConstants(
    val androidId: String,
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
    val deviceType: Int
)
