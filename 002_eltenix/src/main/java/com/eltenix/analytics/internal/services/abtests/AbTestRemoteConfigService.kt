/*
 * Mirrors the backend's A/B test config into three repositories: one project row per project
 * holding version and user properties, experiment rows tagged with a project id, and state rows
 * linking a user id to an experiment id with a run-ability flag. Every read loads a whole table
 * and filters in memory by the active project or user. applyRemoteConfig and applyExperiments take
 * the server answer, and createExperimentState fills in missing states for the active user. The
 * delete and refusal methods prune rows or switch run ability off. When applyExperiments or
 * deleteExpiredExperiments drops an experiment, its state rows go with it.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * Keeps the active project's A/B test config from the backend: its version, user properties and
 * experiments, and each user's experiment states.
 */
internal class AbTestRemoteConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestRepository: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
) : IAbTestRemoteConfigService {

    /**
     * Returns the first project row whose projectId matches the active project's idKey, or null
     * when no A/B config was stored for it.
     */
    private fun getAbTestsProject(): AbTestsProject? {
        val activeProject = stateManager.activeProject
        return (abTestRepository
            .getAll(AbTestsProject.columnsTypes) as List<AbTestsProject>)
            .firstOrNull { it.projectId == activeProject.idKey }
    }

    private fun getAllExperiments(): List<AbTestsExperiment> {
        val activeProject = stateManager.activeProject
        return (abTestExperimentsStorage
            .getAll(AbTestsExperiment.getColumnsTypes()) as List<AbTestsExperiment>)
            .filter { it.projectId == activeProject.idKey }
    }

    /**
     * Unfiltered states of every user; callers narrow them by user or experiment id.
     */
    private fun getAllExperimentStates(): List<AbTestsExperimentState> =
        abTestExperimentsStateStorage
            .getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>

    private fun getExperimentStatesForActiveUser(): List<AbTestsExperimentState> {
        val activeUser = stateManager.getActiveUser()
        return getAllExperimentStates().filter { it.userId == activeUser.idKey }
    }

    /**
     * Only the user and experiment ids are set; every other field of the new state, runAbility
     * included, keeps the AbTestsExperimentState default.
     */
    private fun saveExperimentState(userId: Long, experimentId: Long) {
        abTestExperimentsStateStorage.insert(AbTestsExperimentState(userId = userId, experimentId = experimentId))
    }

    /**
     * Returns the experiment id when the user's run ability must be restored: updateDate or
     * isTesting changed, or the experiment is a testing one.
     */
    private fun updateExperiment(localExp: AbTestsExperiment, remoteExp: AbTestsExperiment): Long? {
        // A testing experiment always counts as changed, so each sync of it restores run ability
        // even when nothing else differs.
        val runAbilityChanged = localExp.isTesting != remoteExp.isTesting || localExp.isTesting
        val equalDates = localExp.completionDate == remoteExp.completionDate &&
                localExp.updateDate == remoteExp.updateDate
        // With the flag unchanged and both dates equal, the stored row is kept as is, conditions
        // and parameters included.
        if (!runAbilityChanged && equalDates) return null

        // A change of completionDate alone rewrites the row but returns null; for example, equal
        // updateDate, completionDate going from 0 to a later time and isTesting false on both
        // sides gives null.
        val result = if (localExp.updateDate != remoteExp.updateDate || runAbilityChanged) {
            localExp.experimentId
        } else null
        localExp.completionDate = remoteExp.completionDate
        localExp.updateDate = remoteExp.updateDate
        localExp.conditions = remoteExp.conditions
        localExp.parameters = remoteExp.parameters
        localExp.isTesting = remoteExp.isTesting
        // The row is updated in place by its local _id, so its id and projectId stay.
        abTestExperimentsStorage.update(listOf(EventParam("_id", SqlValue.Long(localExp.idKey))), localExp)
        return result
    }

    private fun updateExperimentState(experimentId: Long) {
        // Only the active user's state is restored; other users' states for the experiment are
        // left alone, and a missing state is skipped.
        val state = getExperimentStatesForActiveUser().find { it.experimentId == experimentId } ?: return
        state.runAbility = true
        abTestExperimentsStateStorage.update(listOf(EventParam("_id", SqlValue.Long(state.idKey))), state)
    }

    private fun deleteExperiments(expForDelete: List<AbTestsExperiment>) {
        // An empty list returns here, so delete is never called without ids.
        if (expForDelete.isEmpty()) return
        val ids = expForDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        abTestExperimentsStorage.delete(expForDelete, ids, RemoverPattern.JEST_ONE)
    }

    private fun deleteExperimentsState(expStateForDelete: List<AbTestsExperimentState>) {
        if (expStateForDelete.isEmpty()) return
        val ids = expStateForDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        abTestExperimentsStateStorage.delete(expStateForDelete, ids, RemoverPattern.JEST_ONE)
    }

    override fun getAbTestsProjectVersion(): Long? = getAbTestsProject()?.version

    override fun getUserProperties(): UserProperties? = getAbTestsProject()?.userProperties

    /**
     * Upserts the project row: an existing one gets the new userProperties and version, otherwise
     * a row is inserted for the active project. Experiments are not stored here.
     */
    override fun applyRemoteConfig(config: RemoteConfig) {
        val activeProject = stateManager.activeProject
        val savedProjectConfig = getAbTestsProject()
        if (savedProjectConfig != null) {
            savedProjectConfig.userProperties = config.userProperties
            savedProjectConfig.version = config.version
            abTestRepository.update(
                listOf(EventParam("_id", SqlValue.Long(savedProjectConfig.idKey))),
                savedProjectConfig
            )
        } else {
            abTestRepository.insert(
                AbTestsProject(
                    projectId = activeProject.idKey,
                    version = config.version,
                    userProperties = config.userProperties
                )
            )
        }
        // The experiment list is used in this method only for the debug log.
        val log = StringBuffer()
        config.abExperiments.forEach {
            log.append("\t\t [experimentId: ${it.experimentId}\n\t\t updateDate: ${it.updateDate}\n\t\t creationDate: ${it.creationDate}\n\t\t completionDate: ${it.completionDate}]\n")
        }
        Logger.debug(
            "[A/B-Test Module] For user [${stateManager.getActiveUser().userId}] the remote configuration has been received:\n\tcurrent experiment version: ${config.version}\n\texperiments:\n$log"
        )
    }

    /**
     * Syncs the stored experiments of the active project with the server list; local ones the
     * server no longer sends are deleted with their states.
     */
    override fun applyExperiments(remoteExperiments: List<AbTestsExperiment>) {
        val activeProject = stateManager.activeProject
        val activeUser = stateManager.getActiveUser()
        val existExperiments = getAllExperiments()
        // The ids still in this list after the loop are the local experiments the server no longer
        // sends, and they are deleted below.
        val existExperimentsIds = existExperiments.map { it.experimentId }.toMutableList()

        remoteExperiments.forEach {
            existExperimentsIds.remove(it.experimentId)
            val existExperiment = existExperiments.find { e -> e.experimentId == it.experimentId }
            if (existExperiment != null) {
                // A known experiment is updated, and if updateExperiment returns its id, the
                // active user's state gets runAbility back.
                updateExperiment(existExperiment, it)?.let { id -> updateExperimentState(id) }
            } else {
                // A new experiment is tied to the active project and gets a state only for the
                // active user; other users have none until createExperimentState runs while they
                // are active.
                it.projectId = activeProject.idKey
                abTestExperimentsStorage.insert(it)
                saveExperimentState(activeUser.idKey, it.experimentId)
            }
        }
        deleteExperiments(existExperiments.filter { existExperimentsIds.contains(it.experimentId) })
        // States are removed for every user, matched by experimentId alone.
        deleteExperimentsState(getAllExperimentStates().filter { existExperimentsIds.contains(it.experimentId) })
    }

    override fun createExperimentState() {
        val activeUser = stateManager.getActiveUser()
        val existsExperimentStateIds = getExperimentStatesForActiveUser().map { it.experimentId }
        // Each experiment of the active project without a state for the active user gets one, so
        // repeated calls add nothing more.
        getAllExperiments().map { it.experimentId }.forEach { experimentId ->
            if (experimentId !in existsExperimentStateIds) {
                saveExperimentState(activeUser.idKey, experimentId)
            }
        }
    }

    /**
     * A completionDate of 0 means none; otherwise the experiment expires once the clock reaches it.
     */
    override fun deleteExpiredExperiments() {
        val now = System.currentTimeMillis()
        // For example, with completionDate 5000 a clock at 5000 deletes the experiment, while 4999
        // keeps it.
        val expForDelete = getAllExperiments().filter { it.completionDate != 0L && now >= it.completionDate }
        val expIdsForDelete = expForDelete.map { it.experimentId }
        deleteExperiments(expForDelete)
        // The states of the removed experiments are dropped for every user.
        deleteExperimentsState(getAllExperimentStates().filter { expIdsForDelete.contains(it.experimentId) })
    }

    /**
     * Refused experiments stay stored, but the active user may not run them again; they also
     * leave the suitable list.
     */
    override fun markAsRefused(experimentIds: List<Long>) {
        // Only existing states of the active user are changed; an id with no state is still
        // removed from the suitable list below.
        getExperimentStatesForActiveUser().filter { experimentIds.contains(it.experimentId) }.forEach {
            it.runAbility = false
            abTestExperimentsStateStorage.update(listOf(EventParam("_id", SqlValue.Long(it.idKey))), it)
        }
        // The suitable list is copied, loses every id in experimentIds, and is written back to the
        // A/B manager.
        val suitableExperiments = abTestManager.getSuitableExperiments().toMutableList()
        suitableExperiments.removeAll(experimentIds)
        abTestManager.setSuitableExperiments(suitableExperiments)
    }

    override fun deleteInactiveExperimentsState(ids: List<Long>) {
        if (ids.isEmpty()) return
        // Here the ids are user idKeys, not experiment ids, so every state of those users is
        // deleted; an empty list returns at once.
        deleteExperimentsState(getAllExperimentStates().filter { ids.contains(it.userId) })
    }
}
