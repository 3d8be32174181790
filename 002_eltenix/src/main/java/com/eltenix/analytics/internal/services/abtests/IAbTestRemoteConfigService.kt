package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

/**
 * The stored A/B test config of the active project: its version, user properties, experiments
 * and the per-user experiment states.
 */
internal interface IAbTestRemoteConfigService {
    /**
     * Null when no config was stored for the active project.
     */
    fun getAbTestsProjectVersion(): Long?
    fun getUserProperties(): UserProperties?
    fun applyRemoteConfig(config: RemoteConfig)
    fun applyExperiments(remoteExperiments: List<AbTestsExperiment>)
    fun createExperimentState()
    fun deleteExpiredExperiments()
    fun markAsRefused(experimentIds: List<Long>)
    /**
     * Drops the experiment states of the given users.
     */
    fun deleteInactiveExperimentsState(ids: List<Long>)
}
