/*
 * Declares the mutable A/B-test state an implementation keeps: a list of Long experiment ids, two
 * nullable version numbers, a config map, an optional ExperimentMarker, an Int level, a per-key
 * DTDRemoteConfigSource map and a reset flag.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

interface IAbTestManager {
    fun setSuitableExperiments(suitableExperiments: List<Long>)
    fun getSuitableExperiments(): List<Long>
    var experimentsVersion: Long?
    var remoteVersion: Long?
    fun setConfig(config: Map<String, Any>)
    fun getConfig(): Map<String, Any>
    var activeExperimentMarker: ExperimentMarker?
    var currentUserLevel: Int
    var updatedKeys: Map<String, DTDRemoteConfigSource>
    var isConfigResets: Boolean
}
