package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

class AbTestManager : IAbTestManager {

    override var suitableExperiments: List<Long> = listOf()

    override var experimentsVersion: Long? = null

    override var remoteVersion: Long? = null

    override var config: Map<String, ConfigValue> = emptyMap()

    override var activeExperimentMarker: ExperimentMarker? = null

    override var currentUserLevel: Int = 1

    /**
     * A LinkedHashMap keeps insertion order, so iterating updatedKeys yields keys in the order
     * they were added.
     */
    override var updatedKeys: Map<String, DTDRemoteConfigSource> = LinkedHashMap()

    override var isConfigResets = false
}
