/*
 * Wraps a request body with its content type and turns it into zstd-compressed bytes through
 * chained property getters. Each getter mutates this object and returns it, so
 * encryptionContent.compressedContent runs both steps in order on the same instance. Once a step
 * fails, exceptionMessage is set and every later getter returns the object unchanged.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.datacompression.IDataCompressor

class ContentData(
    private val dataCompressor: IDataCompressor,
    override var data: ByteArray,
    override var contentType: String
) : IContentData {
    /**
     * Stays null until a step throws. It then holds the fixed failure text, followed by the
     * exception message when there is one.
     */
    override var exceptionMessage: String? = null
        private set

    private fun debugCompressionLog(uncompressedData: ByteArray, compressedData: ByteArray) {
    }

    override val encryptionContent: ContentData
        get() {
            // A failure in an earlier step short-circuits this getter, leaving data and
            // contentType as they were.
            if (exceptionMessage != null) return this

            try {
                contentType = HEADER_UNCOMPRESSED
            } catch (e: Exception) {
                exceptionMessage = ENCRYPTION_FAILED
                e.message?.let { exceptionMessage += ":\n\t" + it }
            }
            return this
        }

    override val compressedContent: ContentData
        get() {
            // A failure in an earlier step skips compression entirely, so the original bytes and
            // type are kept.
            if (exceptionMessage != null) return this

            try {
                // Reading this getter twice compresses twice, because data is replaced each time.
                val compressedData = dataCompressor.compressData(data, COMPRESSION_LEVEL)
                // Type and data change only after compressData returns, so a throwing compressor
                // leaves the original bytes and type in place.
                contentType = HEADER_COMPRESSED_ZSTD
                debugCompressionLog(data, compressedData)
                data = compressedData
            } catch (e: Exception) {
                exceptionMessage = COMPRESSION_FAILED
                e.message?.let { exceptionMessage += ":\n\t" + it }
            }
            return this
        }

    companion object {
        /**
         * Passed unchanged to compressData on every compression.
         */
        const val COMPRESSION_LEVEL = 4
        const val ENCRYPTION_FAILED = "Failed to encrypt JSON object"
        const val COMPRESSION_FAILED = "Failed to compress JSON object"
        const val HEADER_UNCOMPRESSED = "application/json"
        const val HEADER_COMPRESSED_ENCRYPT = "application/json"
        const val HEADER_COMPRESSED_ZSTD = "application/zstd"
    }
}
