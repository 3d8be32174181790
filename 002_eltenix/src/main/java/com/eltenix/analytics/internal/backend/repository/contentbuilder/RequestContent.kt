/*
 * Holds one request's JSON text and header map and derives the forms that are sent on demand. Each
 * read of content builds a fresh ContentData from the UTF-8 bytes and compresses it. Each read of
 * base64Headers re-encodes the four id headers, while the other headers pass through unchanged.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import android.util.Base64
import com.eltenix.analytics.internal.datacompression.IDataCompressor
import com.eltenix.analytics.internal.logger.Logger

class RequestContent constructor(
    private val input: String,
    private var headers: Map<String, String>,
    private val dataCompressor: IDataCompressor
) : IRequestContent {
    /**
     * Must match the id key names that ContentBuilder writes; any key not listed keeps its plain
     * value.
     */
    private val encodingKeys = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")
    override val isEmpty: Boolean
        get() = input.isEmpty()

    override val prettyJson: String
        get() = input

    override val content: IContentData
        get() {
            return ContentData(dataCompressor, input.toByteArray(), ContentData.HEADER_COMPRESSED_ENCRYPT).encryptionContent.compressedContent
        }

    override val header: Map<String, String>
        get() = headers

    override val base64Headers: Map<String, String>
        get() = headers.map { pair ->
            if (encodingKeys.contains(pair.key)) {
                // For example, UserId "ab" becomes "YWI=". If encoding fails, the plain value is
                // kept, so the header is never dropped.
                val encodedValue = base64Encode(pair.value)
                if (encodedValue != null) {
                    return@map pair.key to encodedValue
                } else {
                    return@map pair.key to pair.value
                }
            }
            else {
                return@map pair.key to pair.value

            }
        }.toMap()

    private fun base64Encode(original: String): String? = try {
        // Base64.DEFAULT inserts line breaks, so newlines are stripped to keep the value on a
        // single header line.
        Base64.encodeToString(original.toByteArray(), Base64.DEFAULT).replace("\n", "")
    } catch (e: Exception) {
        Logger.error("Can't encode header to base64 string [$original]", e)
        null
    }
}
