/*
 * Path of the payment verification endpoint and its app id parameter name.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object EndpointVerifyPaymentMessaging {
    const val ENDPOINT = "/verify/payment"
    const val PARAMETER_APP_ID = "appId"
}
