/*
 * Two-state result that sendAnalytics returns for each report.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class AnalyticsReport {
    object Success : AnalyticsReport()
    object Error : AnalyticsReport()
}
