/*
 * Groups application and SDK identification values into one data-class record.
 */
package com.eltenix.analytics.internal.platform

/**
 * Only appVersion is mutable, and changing it alters the results of equals and hashCode.
 */
data class ApplicationData(var appVersion: String,
                           val bundleId: String,
                           val codeVersion: Long,
                           val installSource: String,
                           val sdkVersionName: String,
                           val sdkVersionCode: Long,
                           val platformEngine: String)
