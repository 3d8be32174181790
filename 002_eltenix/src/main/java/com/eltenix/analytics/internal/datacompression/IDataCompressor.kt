package com.eltenix.analytics.internal.datacompression

/**
 * Compresses a request body. It may throw; the caller then sends the body uncompressed.
 */
interface IDataCompressor {
    fun compressData(data: ByteArray, level: Int): ByteArray
}
