/*
 * Creates request builders for a host: get and post each return a new RequestBuilder with the
 * matching RequestType and a new UrlBuilder on that host.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.network.request.RequestBuilder
import com.eltenix.analytics.internal.network.request.RequestType
import com.eltenix.analytics.internal.network.request.platform.UrlBuilder

internal class Network : INetwork {
    override fun get(host: String): IRequestBuilder {
        return RequestBuilder(RequestType.GET, UrlBuilder(host))
    }

    override fun post(host: String): IRequestBuilder {
        return RequestBuilder(RequestType.POST, UrlBuilder(host))
    }

}
