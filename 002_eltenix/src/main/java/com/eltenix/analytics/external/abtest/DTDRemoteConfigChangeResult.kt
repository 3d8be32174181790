package com.eltenix.analytics.external.abtest

/**
 * The outcome of preparing an experiment's values for applyConfig.
 */
enum class DTDRemoteConfigChangeResult {
    Success,
    Failure
}
