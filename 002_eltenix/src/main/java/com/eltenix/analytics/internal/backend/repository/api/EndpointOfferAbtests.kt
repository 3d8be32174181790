/*
 * Path of the remote config offer endpoint and its app id parameter name.
 */
package com.eltenix.analytics.internal.backend.repository.api

internal object EndpointOfferAbtests {
    const val ENDPOINT = "/remoteconfig/offer"
    const val PARAMETER_APP_ID = "appId"
}
