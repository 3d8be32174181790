/*
 * Closed set of request outcomes: a result string, or failures carrying a response code and
 * message, a read error, missing input or connection, or a do-not-retry code.
 */
package com.eltenix.analytics.internal.network

sealed class Response {
    data class ResponseResult(val result: String) : Response()
    data class ResponseError(val responseCode: Int, val responseMessage: String) : Response()
    data class ResponseDataReadError(val message: String?) : Response()
    object ResponseInputNull : Response()
    object ResponseConnectionNull : Response()
    data class DoNotRetryIdentification(val responseCode: Int) : Response()
}
