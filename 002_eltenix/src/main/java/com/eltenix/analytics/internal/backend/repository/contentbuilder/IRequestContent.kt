/*
 * Exposes a request's raw JSON, its built body content, and its headers both plain and
 * base64-encoded.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

interface IRequestContent {
    val isEmpty: Boolean
    val prettyJson: String
    val content: IContentData
    val header: Map<String, String>
    val base64Headers: Map<String, String>

    companion object {
        const val HEADER_CONTENT_TYPE_KEY = "Content-type"
    }
}
