/*
 * Sends one HTTP GET or POST to the URL from an IUrl and turns the outcome into a Response. send
 * opens the connection and sets timeouts. For POST, writePostData then sets headers, logs the
 * request and writes the body before connecting. Status 422, status 200 or 202, and any other code
 * each lead to a different Response, and the finally block closes the response stream and
 * disconnects.
 */
package com.eltenix.analytics.internal.network.request.platform

import com.eltenix.analytics.internal.backend.repository.contentbuilder.IRequestContent
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.Response
import com.eltenix.analytics.internal.network.request.RequestType
import com.eltenix.analytics.internal.utils.JsonPretty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PlatformRequest(
    private val urlBuilder: IUrl,
    private val type: RequestType,
    private val requestContent: IRequestContent,
    private val requestIdentifier: String
) : IRequest {

    /**
     * send sets this before writePostData runs, so the debug log built by aggregateLogString shows
     * the URL of the current request.
     */
    private var urlForLog: URL? = null

    @Throws(IOException::class)
    private fun writePostData(connection: HttpURLConnection, type: RequestType) {
        // Empty content sends no body and sets no Content-type header, but the POST still goes
        // out.
        if (requestContent.isEmpty) return
        val requestContentBuilder = requestContent.content
        val exceptionMessage = requestContentBuilder.exceptionMessage

        // A builder error is only logged as a warning, and the builder's data is still written.
        if (exceptionMessage != null) {
            Logger.warning("$exceptionMessage Try sent raw json")
        }
        connection.setRequestProperty("Content-type", requestContentBuilder.contentType)
        val base64Headers = requestContent.base64Headers
        // Only base64Headers become request properties; the plain header map appears only in the
        // debug log.
        for (key in base64Headers.keys) {
            connection.setRequestProperty(key, base64Headers[key])
        }

        Logger.debug(
            aggregateLogString(
                type,
                requestContent,
                requestContentBuilder.contentType
            )
        )
        // doOutput must be true before outputStream is requested, and getting the stream also
        // connects, so the later connect() call has nothing left to do for POST.
        connection.doOutput = true
        connection.outputStream.apply {
            write(requestContentBuilder.data)
            flush()
            close()
        }
    }

    private fun aggregateLogString(
        type: RequestType,
        requestContent: IRequestContent,
        contentType: String
    ): String {
        val headerString =
            requestContent.header.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        val encodedHeaderString =
            requestContent.base64Headers.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        // An empty identifier leaves the Content UUID line out of the log.
        val formattedContentUuid =
            if (requestIdentifier.isNotEmpty()) " Content UUID: $requestIdentifier\n" else ""
        return "[Network Module] \n Method: ${type.name}\n URL: $urlForLog" +
                "\n Content-type: $contentType\n Headers: \n$headerString\n" +
                " EncodedHeaders: \n$encodedHeaderString\n$formattedContentUuid" +
                " Content: ${JsonPretty.toPrettyJson(requestContent.prettyJson)}\n"
    }

    /**
     * A read failure becomes ResponseDataReadError instead of propagating out of send.
     */
    private fun parseResult(inputStream: InputStream): Response {
        return try {
            val content = read(inputStream)
            Response.ResponseResult(result = content)
        } catch (error: IOException) {
            Response.ResponseDataReadError(message = error.message)
        }
    }

    @Throws(IOException::class)
    private fun read(input: InputStream): String {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val output = ByteArrayOutputStream()
        // read returns -1 at end of stream, so a 10000-byte body arrives as 4096, 4096 and 1808
        // bytes before the loop stops.
        var len: Int = input.read(buffer)

        while (len > 0) {
            output.write(buffer, 0, len)
            len = input.read(buffer)
        }

        // Decoding once, after all chunks are joined, keeps intact any multi-byte UTF-8 character
        // that straddles a chunk boundary.
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    @Suppress("NestedBlockDepth")
    override fun send(): Response {
        var connection: HttpURLConnection? = null
        try {
            // The URL is fetched anew on every send.
            urlForLog = urlBuilder.url
            connection = (urlForLog!!.openConnection() as? HttpURLConnection)
            // A URL whose connection is not an HttpURLConnection makes the cast yield null.
            connection ?: return Response.ResponseConnectionNull

            connection.readTimeout = READ_TIMEOUT_MS
            connection.connectTimeout = CONNECTION_TIMEOUT_MS
            if (type == RequestType.POST) {
                connection.requestMethod = POST_REQUEST
                writePostData(connection, type)
            } else {
                connection.requestMethod = GET_REQUEST
            }
            connection.connect()
            // 422 is checked first, so it maps to DoNotRetryIdentification rather than a generic
            // ResponseError.
            if (connection.responseCode == 422) {
                return Response.DoNotRetryIdentification(connection.responseCode)
            }
            if (connection.responseCode == HttpURLConnection.HTTP_OK ||
                connection.responseCode == HttpURLConnection.HTTP_ACCEPTED
            ) {
                val inputStream = connection.inputStream
                if (inputStream != null) {
                    return parseResult(inputStream)
                } else {
                    return Response.ResponseInputNull
                }
            } else {
                return Response.ResponseError(
                    responseCode = connection.responseCode,
                    responseMessage = connection.responseMessage
                )
            }
        } catch (ex: Exception) {
            // Any exception, including connect or timeout failures, becomes ResponseDataReadError,
            // and the finally block still runs afterwards.
            connection?.disconnect()
            return Response.ResponseDataReadError(message = ex.message)
        } finally {
            if (connection != null) {
                try {
                    // For codes of 400 and up the body is on errorStream, otherwise on
                    // inputStream. Reading responseCode here can itself throw, and the catch below
                    // absorbs that.
                    if (connection.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        connection.errorStream?.close()
                    } else {
                        connection.inputStream?.close()
                    }
                } catch (e: Exception) {
                    // failures while closing the response stream are ignored
                }
                connection.disconnect()
            }
        }
    }

    companion object {
        /**
         * Reads wait up to 10 seconds, and connecting waits up to 60 seconds.
         */
        private const val READ_TIMEOUT_MS = 10000
        private const val CONNECTION_TIMEOUT_MS = 60000
        private const val DEFAULT_BUFFER_SIZE = 4096
        private const val GET_REQUEST = "GET"
        private const val POST_REQUEST = "POST"
    }
}
