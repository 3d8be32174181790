/*
 * Declares the lifecycle of an experiment marker: it is loaded, cached before activation, then
 * activated or cleared. It also covers starting and stopping the active experiment, checking
 * whether a user is in an involved group, and flagging experiments under testing.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal interface IInvolvedExperimentsService {
    fun tryLoadExperimentMarker(): ExperimentMarker?
    fun activateExperimentMarker()
    fun clearExperimentMarker()
    /**
     * The marker of the offer accepted for the current user, before it is activated.
     */
    fun cacheExperimentMarker(marker: ExperimentMarker?)
    fun getCacheExperimentMarker(): ExperimentMarker?
    val isMarkedExperimentFound: Boolean

    fun startActiveExperiment()
    fun stopActiveExperiment()
    val isActiveExperimentStarted: Boolean
    fun isUserHasInvolvedGroup(user: User): Boolean

    val isNeedCacheTestingExperiment: Boolean
    fun isExperimentTesting(idKey: Long): Boolean
}
