package com.eltenix.analytics.external.abtest

/**
 * Represents a unique identifier for remote config change notifications.
 *
 * @property key The specific configuration key that has changed.
 * @property source The source of the configuration.
 */
data class DTDRemoteConfigChangeKey(
    val key: String,
    val source: DTDRemoteConfigSource
)
