/*
 * Possible outcomes of a network request: missing connection or input stream, an error code, a
 * result body, a read failure, or a code that must not be retried.
 */
package com.eltenix.analytics.internal.network

internal sealed class Response {
    object ResponseConnectionNull: Response()
    object ResponseInputNull: Response()
    data class ResponseError(val responseCode: Int, val responseMessage: String): Response()
    data class ResponseResult(val result: String): Response()
    data class ResponseDataReadError(val message: String?): Response()
    data class DoNotRetryIdentification(val responseCode: Int): Response()
}
