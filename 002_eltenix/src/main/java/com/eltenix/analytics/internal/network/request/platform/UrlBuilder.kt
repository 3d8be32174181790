package com.eltenix.analytics.internal.network.request.platform

import java.net.URL
import java.net.URLEncoder

/**
 * Host plus the appended path segments plus the query, e.g. "h" with segment "a" and appId=k
 * gives "h/a?appId=k". Query values are URL-encoded; a key set twice keeps the last value.
 */
internal class UrlBuilder(private val host: String) : IUrl {
    private val segments = mutableListOf<String>()
    private val query = linkedMapOf<String, String>()

    fun appendPathSegment(segment: String) {
        segments.add(segment.trim('/'))
    }

    fun setQueryParam(key: String, value: String) {
        query[key] = value
    }

    override val url: URL
        get() {
            val builder = StringBuilder(host)
            segments.forEach { builder.append('/').append(it) }
            if (query.isNotEmpty()) {
                builder.append('?').append(query.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                })
            }
            return URL(builder.toString())
        }
}
