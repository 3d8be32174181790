/*
 * Request body bytes and content type, with transforming getters and an optional failure message.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

interface IContentData {
    var contentType: String
    var data: ByteArray
    val encryptionContent: IContentData
    val compressedContent: IContentData
    val exceptionMessage: String?
}
