package com.eltenix.analytics.internal.network

/**
 * Hands out a fresh request builder for the given host, one per request type.
 */
internal interface INetwork {
    fun get(host: String): IRequestBuilder

    fun post(host: String): IRequestBuilder
}
