/*
 * Path of the analytics config endpoint and its app id parameter name.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object EndpointAnalyticsConfig {
    const val ENDPOINT = "/analytics/config"
    const val PARAMETER_APP_ID = "appId"
}
