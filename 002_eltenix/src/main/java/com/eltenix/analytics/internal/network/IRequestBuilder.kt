/*
 * Builder contract: callers add path segments, query parameters, content and an identifier, then
 * call build for an IRequest.
 */
package com.eltenix.analytics.internal.network

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent

interface IRequestBuilder {
    fun appendPathSegment(segment: String)

    fun setQueryParam(key: String, value: String)

    fun setContent(content: IRequestContent)

    fun setRequestIdentifier(identifier: String)

    fun build(): IRequest
}
