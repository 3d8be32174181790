/*
 * Holds the analytics settings: log level, current level, user ID and tracking availability. The
 * levels and status start as Unknown, and the level and user ID start as null, meaning not set.
 * Only this module can create it; clone() gives an independent copy.
 */
package com.eltenix.analytics.external.analytics

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.DTDTrackingStatus

class DTDAnalyticsConfiguration internal constructor() {

    /**
     * Analytics log level
     */
    var logLevel: DTDLogLevel = DTDLogLevel.Unknown

    /**
     * Current level
     */
    var currentLevel: Int? = null

    /**
     * User ID
     */
    var userId: String? = null

    /**
     * Data tracking availability
     */
    var trackingAvailability: DTDTrackingStatus = DTDTrackingStatus.Unknown

    /**
     * Copies each field by assignment, so reassigning a field on the copy leaves the original
     * unchanged. A new field must be added here or clones will silently keep its default.
     */
    internal fun clone() = DTDAnalyticsConfiguration().apply {
        logLevel = this@DTDAnalyticsConfiguration.logLevel
        currentLevel = this@DTDAnalyticsConfiguration.currentLevel
        userId = this@DTDAnalyticsConfiguration.userId
        trackingAvailability = this@DTDAnalyticsConfiguration.trackingAvailability
    }

    /**
     * Writes one "name:value" pair per line, so an unset userId prints as "userId:null".
     */
    override fun toString(): String {
        return "logLevel:$logLevel\ncurrentLevel:$currentLevel\nuserId:$userId\ntrackingAvailability:$trackingAvailability"
    }
}
