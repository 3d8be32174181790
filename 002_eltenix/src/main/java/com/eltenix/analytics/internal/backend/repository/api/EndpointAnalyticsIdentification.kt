/*
 * Path of the analytics identification endpoint and its app id parameter name.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object EndpointAnalyticsIdentification {
    const val ENDPOINT = "/analytics/identification"
    const val PARAMETER_APP_ID = "appId"
}
