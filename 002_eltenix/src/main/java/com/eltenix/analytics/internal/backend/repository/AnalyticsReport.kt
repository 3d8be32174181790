package com.eltenix.analytics.internal.backend.repository

/**
 * Represents the result of sending an analytics report.
 */
internal sealed class AnalyticsReport {

    /**
     * Report delivered successfully.
     */
    object Success : AnalyticsReport()

    /**
     * Report delivery failed.
     */
    object Error : AnalyticsReport()

}
