/*
 * Tracks which A/B experiment the active user has joined. The marker lives in cachedMarker until
 * activateExperimentMarker writes it, as JSON, into the involvement field of the matching stored
 * state. Lookups try the cache first and then every stored state of the active user.
 * clearExperimentMarker resets the cache, the active flag and the stored involvements together.
 * The active-experiment flag is held in memory only, so it starts false after every restart.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The user's involvement in an experiment. The marker of an accepted offer is cached first;
 * activateExperimentMarker stores it as the involvement of the user's experiment state, so it
 * is found again after a restart.
 */
internal class InvolvedExperimentsService(
    private val stateManager: IStateManager,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
    private val initialData: ABTestInitialData
) : IInvolvedExperimentsService {

    /**
     * Only cacheExperimentMarker, tryLoadExperimentMarker and clearExperimentMarker set this
     * field.
     */
    private var cachedMarker: ExperimentMarker? = null
    private var activeExperimentStarted = false

    /**
     * Reads the states of every user and filters them in memory, so each call costs a full read of
     * the table; the cast expects the repository to return AbTestsExperimentState models.
     */
    private fun getStates(userId: Long): List<AbTestsExperimentState> =
        (abTestExperimentsStateStorage.getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>)
            .filter { it.userId == userId }

    /**
     * Changes the passed state in place, then updates the row whose _id equals its idKey; the
     * count returned by update is not checked.
     */
    private fun saveInvolvement(state: AbTestsExperimentState, involvement: String?) {
        state.involvement = involvement
        abTestExperimentsStateStorage.update(listOf(EventParam("_id", SqlValue.Long(state.idKey))), state)
    }

    /**
     * The cached marker, else the one stored for the active user (which is then cached).
     */
    override fun tryLoadExperimentMarker(): ExperimentMarker? {
        cachedMarker?.let { return it }
        // The first state of the user that has an involvement gives the marker. With none, null is
        // cached, so the next call reads storage again.
        cachedMarker = getStates(stateManager.getActiveUser().idKey)
            .firstNotNullOfOrNull { state -> state.involvement?.let { ExperimentMarker.fromJson(it) } }
        return cachedMarker
    }

    override fun activateExperimentMarker() {
        // Without a cached marker there is nothing to store, so the call does nothing.
        val marker = cachedMarker ?: return
        // Only the state whose experimentId equals the marker's idKey takes it; if the user has no
        // such state, the marker stays in memory only and is lost on restart.
        getStates(stateManager.getActiveUser().idKey)
            .find { it.experimentId == marker.idKey }
            ?.let { saveInvolvement(it, marker.toJson().toString()) }
    }

    /**
     * Forgets the active user's marker, cached and stored, and ends the active experiment.
     */
    override fun clearExperimentMarker() {
        cachedMarker = null
        activeExperimentStarted = false
        // Only rows that still hold an involvement are rewritten, so states without one cause no
        // update.
        getStates(stateManager.getActiveUser().idKey)
            .filter { it.involvement != null }
            .forEach { saveInvolvement(it, null) }
    }

    /**
     * Touches no storage; caching null makes the next tryLoadExperimentMarker read the stored
     * marker again.
     */
    override fun cacheExperimentMarker(marker: ExperimentMarker?) {
        cachedMarker = marker
    }

    override fun getCacheExperimentMarker(): ExperimentMarker? = cachedMarker

    /**
     * Each read can reach storage while nothing is cached.
     */
    override val isMarkedExperimentFound: Boolean
        get() = tryLoadExperimentMarker() != null

    override fun startActiveExperiment() {
        activeExperimentStarted = true
    }

    override fun stopActiveExperiment() {
        activeExperimentStarted = false
    }

    override val isActiveExperimentStarted: Boolean
        get() = activeExperimentStarted

    /**
     * Reads storage for any user and ignores the cache, so a marker that was cached but never
     * activated does not count.
     */
    override fun isUserHasInvolvedGroup(user: User): Boolean =
        getStates(user.idKey).any { it.involvement != null }

    override val isNeedCacheTestingExperiment: Boolean
        get() = initialData.cacheTestExperiment

    /**
     * True only for an experiment of the active project with this id whose isTesting is set; each
     * call reads the whole experiments table.
     */
    override fun isExperimentTesting(idKey: Long): Boolean =
        (abTestExperimentsStorage.getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .any { it.projectId == stateManager.activeProject.idKey && it.experimentId == idKey && it.isTesting }
}
