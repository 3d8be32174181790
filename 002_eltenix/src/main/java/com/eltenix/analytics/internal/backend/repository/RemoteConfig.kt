/*
 * Mutable remote configuration with a version that defaults to zero, optional user properties, and
 * A/B experiments that default to empty.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

internal class RemoteConfig : RemoteConfigSealedClass() {
    var version: Long = 0
    var userProperties: UserProperties? = null
    var abExperiments: List<AbTestsExperiment> = emptyList()
}
