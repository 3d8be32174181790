package com.eltenix.analytics.internal.network

/**
 * One prepared HTTP exchange; send performs it and reports every outcome as a Response.
 */
interface IRequest {
    fun send(): Response
}
