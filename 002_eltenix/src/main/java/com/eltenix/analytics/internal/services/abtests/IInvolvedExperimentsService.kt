package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Experiment marker lifecycle, active experiment state and testing checks for the current user.
 */
internal interface IInvolvedExperimentsService {
    /**
     * May return null, so callers must handle the case where no marker is available.
     */
    fun tryLoadExperimentMarker(): ExperimentMarker?
    fun activateExperimentMarker(marker: ExperimentMarker)
    fun clearExperimentMarker()
    fun isMarkedExperimentFound(): Boolean

    fun stopActiveExperiment()
    fun isActiveExperimentStarted(): Boolean
    fun isUserHasInvolvedGroup(user: User): Boolean

    fun isNeedCacheTestingExperiment(): Boolean
    fun isExperimentTesting(idKey: Long): Boolean
}
