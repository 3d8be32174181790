package com.eltenix.analytics.external.abtest

/**
 * Represents a list of remote configuration keys that have been updated.
 *
 * @property keys The list of configuration keys that have been changed.
 */
data class DTDRemoteConfigUpdate(
    val keys: List<DTDRemoteConfigChangeKey>
)
