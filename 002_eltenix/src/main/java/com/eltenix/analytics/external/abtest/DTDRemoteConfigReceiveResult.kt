package com.eltenix.analytics.external.abtest

/**
 * The outcome of receiving the remote configuration: Empty when no experiments are known.
 */
enum class DTDRemoteConfigReceiveResult {
    Success,
    Failure,
    Empty
}
