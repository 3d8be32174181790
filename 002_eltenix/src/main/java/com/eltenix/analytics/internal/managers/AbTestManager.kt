/*
 * Holds A/B-test state in memory: suitable experiment ids, the remote config map, experiment and
 * remote versions, the active marker, user level and updated keys. It is read and written through
 * IAbTestManager, with no persistence or locking.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

class AbTestManager : IAbTestManager {

    private var suitableExperiments: List<Long> = listOf()

    override fun setSuitableExperiments(suitableExperiments: List<Long>) {
        // Replaces the whole list reference without copying or merging.
        this.suitableExperiments = suitableExperiments
    }

    override fun getSuitableExperiments(): List<Long> = suitableExperiments

    override var experimentsVersion: Long? = null

    override var remoteVersion: Long? = null

    private var config: Map<String, Any> = emptyMap()

    override fun setConfig(config: Map<String, Any>) {
        this.config = config
    }

    override fun getConfig(): Map<String, Any> = config

    override var activeExperimentMarker: ExperimentMarker? = null

    /**
     * Starts at 1 until a caller sets a level.
     */
    override var currentUserLevel: Int = 1

    override var updatedKeys: Map<String, DTDRemoteConfigSource> = LinkedHashMap()

    override var isConfigResets = false
}
