package com.eltenix.analytics.internal.network.request

/**
 * HTTP method of a request; PlatformRequest sends its name.
 */
enum class RequestType {
    GET,
    POST
}
