/*
 * Collects the parts of one HTTP request and hands them to PlatformRequest on build. Path segments
 * and query parameters go straight into the UrlBuilder. Content and identifier are held here, and
 * each later call replaces the earlier value.
 */
package com.eltenix.analytics.internal.network.request

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentData
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.IRequestBuilder
import com.eltenix.analytics.internal.network.request.platform.PlatformRequest
import com.eltenix.analytics.internal.network.request.platform.UrlBuilder

/**
 * Path segments and query parameters go to the url builder; without setContent the request has
 * an empty body, so nothing is written.
 */
internal class RequestBuilder(
    private val type: RequestType,
    private val urlBuilder: UrlBuilder
) : IRequestBuilder {
    private var content: IRequestContent = EmptyContent
    private var identifier: String = ""

    override fun appendPathSegment(segment: String) {
        urlBuilder.appendPathSegment(segment)
    }

    override fun setQueryParam(key: String, value: String) {
        urlBuilder.setQueryParam(key, value)
    }

    override fun setContent(content: IRequestContent) {
        this.content = content
    }

    override fun setRequestIdentifier(identifier: String) {
        this.identifier = identifier
    }

    /**
     * The request keeps this same UrlBuilder, whose url is computed on each read. Segments or
     * query parameters added through this builder after build therefore still change that
     * request's address.
     */
    override fun build(): IRequest = PlatformRequest(urlBuilder, type, content, identifier)

    /**
     * The body of a request that was given no content.
     */
    private object EmptyContent : IRequestContent {
        override val isEmpty: Boolean = true
        override val prettyJson: String = ""
        // Anything reading a request's body must check isEmpty first, since reading content here
        // throws IllegalStateException.
        override val content: IContentData
            get() = throw IllegalStateException("Empty request has no content")
        override val header: Map<String, String> = emptyMap()
        override val base64Headers: Map<String, String> = emptyMap()
    }
}
