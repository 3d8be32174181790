/*
 * Path of the analytics report endpoint and its app id parameter name.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object EndpointAnalyticsReport {
    const val ENDPOINT = "/analytics/report"
    const val PARAMETER_APP_ID = "appId"
}
