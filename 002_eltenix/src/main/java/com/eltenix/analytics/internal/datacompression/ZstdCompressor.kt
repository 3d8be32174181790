package com.eltenix.analytics.internal.datacompression

import com.github.luben.zstd.Zstd

/**
 * Zstandard frame of the whole body at the given level, as sent with "application/zstd".
 */
class ZstdCompressor : IDataCompressor {
    override fun compressData(data: ByteArray, level: Int): ByteArray = Zstd.compress(data, level)
}
