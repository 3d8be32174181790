/*
 * Declares the service for remote parameters and A/B test experiments. Parameter updates return a
 * RemoteConfigDiff. Experiment operations cover applying, expiring, refusing and deleting
 * experiments. Version getters return nullable Long values, and resetConfigState is a mutable
 * property kept by the implementation.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

internal interface IRemoteConfigService {
    /**
     * Both this and updateCurrentRemoteParameters take a RemoteConfig and return a
     * RemoteConfigDiff.
     */
    fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
    fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff
    /**
     * Nullable, so callers must handle the case where no saved version is returned.
     */
    fun getLastSavedRemoteVersion(): Long?
    fun getActualRemoteDefaultKeys(): List<String>
    fun hasNotAppliedRemoteParameters(): Boolean
    /**
     * Each key is paired with the DTDRemoteConfigSource it is recorded under.
     */
    fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>)
    fun clearUpdatedKeys()
    fun getAbTestsProjectVersion(): Long?
    fun getRemoteParametersProjectVersion(): Long?
    fun getUserProperties(): UserProperties?
    fun clearVersion()

    // ab tests
    fun applyAbTestConfig(remoteConfig: RemoteConfig)
    fun applyExperiments(remoteExperiments: List<AbTestsExperiment>)
    fun getActiveExperimentParameterKeys(): List<String>
    fun activeExperimentIsExpired(): Boolean
    fun createExperimentState()
    fun deleteActiveConfig()
    fun deleteExpiredExperiments()
    /**
     * Experiments are identified by Long ids here.
     */
    fun markAsRefused(experimentIds: List<Long>)

    var resetConfigState: Boolean
    fun invalidateActiveConfig()
    fun deleteRemoteDataForUsers(userIds: List<Long>)
    /**
     * Builds a non-null UserData from the backend summary.
     */
    fun enrichUserData(summaryBackendData: SummaryBackendData): UserData

    fun needMigrateABTest(): Boolean

    fun resetParametersVersion()
}
