package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers

/**
 * Turns a JSON body and the identifiers into the content of one request.
 */
internal interface IContentBuilder {
    fun getContent(json: String, ids: Identifiers): IRequestContent
}
