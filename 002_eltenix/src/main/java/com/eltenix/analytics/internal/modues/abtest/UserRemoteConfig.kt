/*
 * Holds one user's main and test-experiment config maps, their owner id and a default-user flag.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

internal data class UserRemoteConfig(
    val config: Map<String, ConfigValue>,
    val testExperimentConfig: Map<String, ConfigValue>,
    val userId: String,
    val isDefault: Boolean,
)
