/*
 * Stores and reconciles A/B-test data for the active project and user. It keeps four kinds of
 * record: the project row (experiments version and user properties), the experiment rows, per-user
 * experiment states, and per-user remote config parameters. Every lookup reads all rows from a
 * repository and filters them in memory by stateManager's active project or active user, so those
 * must be set before any call, including construction. applyNewRemoteParameters and
 * updateCurrentRemoteParameters compare stored values with incoming ones and report changed keys
 * in a RemoteConfigDiff; a value equal to an empty JSONArray reports its key as deleted.
 * abTestManager holds in-memory copies of the versions, the pending updated keys, the reset flag
 * and the suitable experiment ids, and this class keeps them in step with storage.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray

/**
 * Project rows, experiments, experiment states, remote parameters and tool metadata each go to a
 * separate repository; all of them are keyed by the "_id" column holding each record's idKey when
 * updated or deleted.
 */
internal class RemoteConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val abTestRepository: IRepository,
    private val abTestExperimentsStorage: IRepository,
    private val abTestExperimentsStateStorage: IRepository,
    private val remoteConfigParametersStorage: IRepository,
    private val toolsRepository: IRepository
) : IRemoteConfigService {

    /**
     * Marker used by equality checks: a key whose new value equals this array is counted as
     * deleted rather than updated.
     */
    private val emptyArray = JSONArray()

    /**
     * Runs at construction, so the repositories must already be readable and stateManager must
     * already have an active project and user; either version becomes null when no matching row is
     * stored.
     */
    init {
        // Restore the stored versions into the manager
        abTestManager.experimentsVersion = getAbTestsProject()?.experimentsVersion
        abTestManager.remoteVersion = getSavedRemoteParameters()?.remoteVersion
    }

    /**
     * Any value that does not equal emptyArray is reported as updated, null included; for example,
     * a missing default passed in from updateCurrentRemoteParameters lands in updatedKeys.
     */
    private fun enrichDiff(
        key: String,
        value: Any?,
        diff: RemoteConfigDiff
    ) {
        if (value == this.emptyArray) {
            diff.deletedKeys.add(key)
        } else {
            diff.updatedKeys.add(key)
        }
    }

    /**
     * Returns the first stored project row whose projectId equals the active project's idKey, or
     * null if there is none.
     */
    private fun getAbTestsProject(): AbTestsProject? {
        val activeProject = stateManager.activeProject
        return (abTestRepository
            .getAll(AbTestsProject.columnsTypes) as List<AbTestsProject>)
            .firstOrNull {
                it.projectId == activeProject.idKey
            }
    }

    /**
     * Matches on both project and user, so each project/user pair has at most one row that this
     * class reads; it returns null before the first applyNewRemoteParameters for that pair.
     */
    private fun getSavedRemoteParameters(): RemoteConfigParameters? {
        val activeProject = stateManager.activeProject
        val activeUser = stateManager.getActiveUser()
        val rawData = this.remoteConfigParametersStorage
            .getAll(RemoteConfigParameters.columnsTypes) as List<RemoteConfigParameters>
        return rawData
            .firstOrNull {
                it.projectId == activeProject.idKey && it.userId == activeUser.idKey
            }
    }

    /**
     * Overwrites the projectId on the passed object itself before inserting it, so the caller's
     * instance is changed.
     */
    private fun saveExperiment(
        projectId: Long,
        experiment: AbTestsExperiment
    ) {
        experiment.projectId = projectId
        abTestExperimentsStorage.insert(experiment)
    }

    /**
     * Creates a state row holding only the user and experiment ids; its other fields take the
     * constructor defaults of AbTestsExperimentState.
     */
    private fun saveExperimentState(
        userId: Long,
        experimentId: Long
    ) {
        val state = AbTestsExperimentState(userId = userId, experimentId = experimentId)
        abTestExperimentsStateStorage.insert(state)
    }

    /**
     * runAbilityChanged is also true whenever the local experiment is still testing, so a testing
     * experiment is always rewritten and always returns its id. Example: local and remote both not
     * testing, same updateDate, different completionDate gives a write and a null result. If only
     * updateDate differs, the method writes and returns experimentId. The result is the
     * experimentId, not the row's idKey, because the caller looks up the state by experimentId.
     */
    private fun updateExperiment(localExp: AbTestsExperiment, remoteExp: AbTestsExperiment): Long? {
        val runAbilityChanged = localExp.isTesting != remoteExp.isTesting || localExp.isTesting
        val equalDates = localExp.completionDate == remoteExp.completionDate &&
                localExp.updateDate == remoteExp.updateDate
        if (!runAbilityChanged && equalDates) return null

        val result = if (localExp.updateDate != remoteExp.updateDate || runAbilityChanged) {
            localExp.experimentId
        } else null
        // Copies every synced field from remote to local, then writes the row under its own idKey.
        localExp.completionDate = remoteExp.completionDate
        localExp.updateDate = remoteExp.updateDate
        localExp.conditions = remoteExp.conditions
        localExp.parameters = remoteExp.parameters
        localExp.isTesting = remoteExp.isTesting
        this.abTestExperimentsStorage.update(listOf(EventParam("_id", SqlValue.Long(localExp.idKey))), localExp)
        return result
    }

    /**
     * Re-enables runAbility only for the active user's state; other users' states for the same
     * experiment are left as they are. Does nothing when no state exists.
     */
    private fun updateExperimentState(experimentId: Long) {
        val state = this.getExperimentStatesForActiveUser().find { it.experimentId == experimentId } ?: return
        state.runAbility = true
        this.abTestExperimentsStateStorage.update(listOf(EventParam("_id", SqlValue.Long(state.idKey))), state)
    }

    /**
     * The early return skips the repository call when the list is empty; each record is paired
     * with an "_id" parameter holding its idKey.
     */
    private fun deleteExperiments(expForDelete: List<AbTestsExperiment>) {
        if (expForDelete.isEmpty()) return
        val ids = expForDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        this.abTestExperimentsStorage.delete(
            expForDelete,
            ids,
            RemoverPattern.JEST_ONE
        )
    }

    /**
     * Same pattern as deleteExperiments, applied to the experiment state repository.
     */
    private fun deleteExperimentsState(expStateForDelete: List<AbTestsExperimentState>) {
        if (expStateForDelete.isEmpty()) return
        val ids = expStateForDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        this.abTestExperimentsStateStorage.delete(
            expStateForDelete,
            ids,
            RemoverPattern.JEST_ONE
        )
    }

    /**
     * Same pattern, applied to the remote config parameter rows.
     */
    private fun deleteRemoteParameters(paramsForeDelete: List<RemoteConfigParameters>) {
        if (paramsForeDelete.isEmpty()) return
        val ids = paramsForeDelete.map { EventParam("_id", SqlValue.Long(it.idKey)) }
        this.remoteConfigParametersStorage.delete(
            paramsForeDelete,
            ids,
            RemoverPattern.JEST_ONE
        )
    }

    /**
     * Filters by project only: experiments are shared by every user of a project, while their
     * states are stored per user.
     */
    private fun getAllExperiments(): List<AbTestsExperiment> {
        val activeProject = stateManager.activeProject
        return (this
            .abTestExperimentsStorage
            .getAll(AbTestsExperiment.columnsTypes) as List<AbTestsExperiment>)
            .filter {
                it.projectId == activeProject.idKey
            }
    }

    /**
     * Filters by user only, so states are not narrowed to the active project here.
     */
    private fun getExperimentStatesForActiveUser(): List<AbTestsExperimentState> {
        val activeUser = stateManager.getActiveUser()
        return (this
            .abTestExperimentsStateStorage
            .getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>)
            .filter {
                it.userId == activeUser.idKey
            }
    }

    override fun getAbTestsProjectVersion(): Long? = getAbTestsProject()?.experimentsVersion

    override fun getUserProperties(): UserProperties? = this.getAbTestsProject()?.userProperties

    /**
     * Fills firstVersion from the current app version only when it is null; mutates and returns
     * the same UserData object.
     */
    override fun enrichUserData(summaryBackendData: SummaryBackendData): UserData {
        val userData = summaryBackendData.userData
        if (userData.firstVersion == null) userData.firstVersion = this.stateManager.appData.appVersion
        return userData
    }

    /**
     * Replaces the map with a new empty one instead of clearing it, so another holder of the old
     * map still sees its entries.
     */
    override fun clearUpdatedKeys() {
        abTestManager.updatedKeys = mutableMapOf()
    }

    /**
     * Sets both versions to 0 instead of null; resetParametersVersion later reloads only the
     * remote version from storage.
     */
    override fun clearVersion() {
        abTestManager.remoteVersion = 0L
        abTestManager.experimentsVersion = 0L
    }

    override fun setResetConfigState(flag: Boolean) {
        abTestManager.isConfigResets = flag
    }

    override fun getResetConfigState(): Boolean = abTestManager.isConfigResets

    /**
     * Merges into the pending map; a key already present takes the newer source, and
     * hasNotAppliedRemoteParameters becomes true.
     */
    override fun saveUpdatedKeys(keys: Map<String, DTDRemoteConfigSource>) {
        abTestManager.updatedKeys.putAll(keys)
    }

    override fun hasNotAppliedRemoteParameters(): Boolean = abTestManager.updatedKeys.isNotEmpty()

    /**
     * Removes the active project/user row entirely; the next applyNewRemoteParameters then takes
     * the insert path and reports every non-deleted default key as updated.
     */
    override fun deleteActiveConfig() {
        val savedRemoteParameters = getSavedRemoteParameters() ?: return
        val ids = listOf(EventParam("_id", SqlValue.Long(savedRemoteParameters.idKey)))

        remoteConfigParametersStorage.delete(
            listOf(savedRemoteParameters),
            ids,
            RemoverPattern.JEST_ONE
        )
    }

    /**
     * Keeps the row and its remoteVersion but empties both maps and sets isInvalidated.
     * updateCurrentRemoteParameters then returns empty diffs until applyNewRemoteParameters clears
     * the flag.
     */
    override fun invalidateActiveConfig() {
        val savedRemoteParameters = getSavedRemoteParameters() ?: return
        savedRemoteParameters.isInvalidated = true
        savedRemoteParameters.defaults = mapOf()
        savedRemoteParameters.parameters = mapOf()

        remoteConfigParametersStorage.update(
            listOf(EventParam("_id", SqlValue.Long(savedRemoteParameters.idKey))),
            savedRemoteParameters
        )
    }

    /**
     * Replaces defaults, remote parameters and version together. Only keys found in the new
     * defaults are examined; a key that exists only in the remote parameters is never reported.
     */
    override fun applyNewRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff {
        val newDefaults = remoteConfig.defaultParameters.defaults
        val newRemoteParameters = remoteConfig.remoteParameters.parameters

        val existRemoteParameters = this.getSavedRemoteParameters()
        // First config for this project/user: the row is inserted, deletedKeys stays empty, and
        // updatedKeys lists the default keys whose value is not the empty array. Example: defaults
        // {a: 1, b: []} gives updatedKeys [a].
        if (existRemoteParameters == null) {
            val activeProject = stateManager.activeProject
            val activeUser = stateManager.getActiveUser()
            val newRemoteParametersEntry = RemoteConfigParameters(
                projectId = activeProject.idKey,
                userId = activeUser.idKey,
                remoteVersion = remoteConfig.remoteVersion,
                defaults = newDefaults,
                parameters = newRemoteParameters,
                isInvalidated = false
            )
            remoteConfigParametersStorage.insert(newRemoteParametersEntry)
            return RemoteConfigDiff().apply {
                updatedKeys = newDefaults.filterNot {
                    it.value == emptyArray
                }.keys.toMutableList()
            }
        }

        val remoteConfigDiff = RemoteConfigDiff()
        // Old default keys missing from the new defaults are always reported as deleted, whatever
        // their values were.
        remoteConfigDiff.deletedKeys = existRemoteParameters.defaults
            .keys
            .subtract(newDefaults.keys)
            .toMutableList()
        newDefaults.forEach {
            val key = it.key
            val defaultValue = it.value
            val oldRemoteValue = existRemoteParameters.parameters[key]
            val newRemoteValue = newRemoteParameters[key]
            val oldDefaultValue = existRemoteParameters.defaults[key]

            // Exactly one branch matches per key, and the five branches cover every null/non-null
            // combination; a null map value is treated the same as a missing key.
            when {
                // The remote value existed before and still exists: report the key only if it
                // changed. Example: 1 to 2 is updated, and 1 to [] is deleted.
                oldRemoteValue != null && newRemoteValue != null -> {
                    if (oldRemoteValue != newRemoteValue) {
                        enrichDiff(
                            key = key,
                            value = newRemoteValue,
                            diff = remoteConfigDiff
                        )
                    }
                }
                // The remote override was dropped, so the effective value falls back to the new
                // default; the key is reported only if that default differs from the old remote
                // value.
                oldRemoteValue != null && newRemoteValue == null -> {
                    if (oldRemoteValue != defaultValue) {
                        enrichDiff(
                            key = key,
                            value = defaultValue,
                            diff = remoteConfigDiff
                        )
                    }
                }
                // Reached only when there was no old remote value: the new override is compared
                // with the old default, which was the effective value before.
                newRemoteValue != null && oldDefaultValue != null -> {
                    if (newRemoteValue != oldDefaultValue) {
                        enrichDiff(
                            key = key,
                            value = newRemoteValue,
                            diff = remoteConfigDiff
                        )
                    }
                }
                // No remote value before or now, so only the default can have changed. Example:
                // default 5 to 5 gives no entry, and 5 to [] gives deleted.
                newRemoteValue == null && oldDefaultValue != null -> {
                    if (defaultValue != oldDefaultValue) {
                        enrichDiff(
                            key = key,
                            value = defaultValue,
                            diff = remoteConfigDiff
                        )
                    }
                }
                // The key is new to both stored maps, so it is reported as updated even when its
                // value is the empty array.
                oldRemoteValue == null && oldDefaultValue == null -> {
                    remoteConfigDiff.updatedKeys.add(key)
                }
            }
        }

        // The row is overwritten only after the diff is computed, because the comparisons above
        // read the old maps from this same object. Clearing isInvalidated re-enables
        // updateCurrentRemoteParameters.
        existRemoteParameters.remoteVersion = remoteConfig.remoteVersion
        existRemoteParameters.defaults = newDefaults
        existRemoteParameters.parameters = newRemoteParameters
        existRemoteParameters.isInvalidated = false
        remoteConfigParametersStorage.update(
            listOf(
                EventParam("_id", SqlValue.Long(existRemoteParameters.idKey))
            ),
            existRemoteParameters
        )

        return remoteConfigDiff
    }

    /**
     * Replaces only the remote parameters and leaves defaults and remoteVersion alone. It returns
     * an empty diff without writing when no row exists, when the row is invalidated, or when the
     * maps are equal.
     */
    override fun updateCurrentRemoteParameters(remoteConfig: RemoteConfig): RemoteConfigDiff {
        val existRemoteParameters = this.getSavedRemoteParameters() ?: return RemoteConfigDiff()

        if (existRemoteParameters.isInvalidated) return RemoteConfigDiff()

        if (existRemoteParameters.parameters == remoteConfig.remoteParameters.parameters) {
            return RemoteConfigDiff()
        }

        val remoteConfigDiff = RemoteConfigDiff()

        val defaultKeys = existRemoteParameters.defaults.keys
        val newRemoteKeys = remoteConfig.remoteParameters.parameters.keys

        // Handles keys that were removed remotely. A key with a default falls back to that default
        // and is reported only if the default differs from the old value, as deleted when the
        // default is the empty array. A key with no default is reported as deleted.
        existRemoteParameters.parameters.forEach {
            val key = it.key
            val value = it.value

            if (key !in newRemoteKeys) {
                if (key in defaultKeys) {
                    val defaultValue = existRemoteParameters.defaults[key]
                    if (value != defaultValue) {
                        enrichDiff(key, defaultValue, remoteConfigDiff)
                    }
                } else {
                    remoteConfigDiff.deletedKeys.add(key)
                }
            }
        }

        // Handles incoming keys. Example: old {a: 1}, new {a: []} gives a deleted. Old {}, new {b:
        // 2} gives b updated.
        remoteConfig.remoteParameters.parameters.forEach {
            val key = it.key
            val newRemoteValue = it.value
            val existedValue = existRemoteParameters.parameters[key]

            // existedValue is null both for an absent key and for a stored null value, so both are
            // handled as a new key.
            if (existedValue != null) {
                if (existedValue != newRemoteValue) {
                    enrichDiff(key, newRemoteValue, remoteConfigDiff)
                }
            } else {
                when (newRemoteValue) {
                    // A new key arriving as the empty array is reported as deleted unless its
                    // default is also the empty array. A missing default is null, which does not
                    // equal emptyArray, so that key is reported as deleted.
                    this.emptyArray -> {
                        val defaultValue = existRemoteParameters.defaults[key]
                        if (defaultValue != this.emptyArray) {
                            remoteConfigDiff.deletedKeys.add(key)
                        }
                    }
                    else -> {
                        remoteConfigDiff.updatedKeys.add(key)
                    }
                }
            }
        }

        // Persisted after both loops because they read the old parameters from this object.
        existRemoteParameters.parameters = remoteConfig.remoteParameters.parameters

        remoteConfigParametersStorage.update(
            listOf(EventParam("_id", SqlValue.Long(existRemoteParameters.idKey))),
            existRemoteParameters
        )

        return remoteConfigDiff
    }

    /**
     * Returns an empty list when no row is stored for the active project/user.
     */
    override fun getActualRemoteDefaultKeys(): List<String>  = this.getSavedRemoteParameters()?.defaults?.keys?.toList() ?: emptyList()

    /**
     * Reads the in-memory copy, which clearVersion may have set to 0;
     * getRemoteParametersProjectVersion below reads the stored row instead.
     */
    override fun getLastSavedRemoteVersion(): Long? = this.abTestManager.remoteVersion

    override fun getRemoteParametersProjectVersion(): Long? = this.getSavedRemoteParameters()?.remoteVersion

    /**
     * Inserts or updates the project row's user properties and experiments version, mirrors the
     * version into abTestManager, then logs what was received; the experiment rows themselves are
     * handled by applyExperiments.
     */
    override fun applyAbTestConfig(remoteConfig: RemoteConfig) {
        val activeProject = stateManager.activeProject

        val savedProjectConfig = getAbTestsProject()
        if (savedProjectConfig != null) {
            savedProjectConfig.userProperties = remoteConfig.userProperties
            savedProjectConfig.experimentsVersion = remoteConfig.experimentsVersion
            abTestRepository.update(
                listOf(EventParam("_id", SqlValue.Long(savedProjectConfig.idKey))),
                savedProjectConfig
            )
        } else {
            abTestRepository.insert(
                AbTestsProject(
                    projectId = activeProject.idKey,
                    experimentsVersion = remoteConfig.experimentsVersion,
                    userProperties = remoteConfig.userProperties
                )
            )
        }
        this.abTestManager.experimentsVersion = remoteConfig.experimentsVersion

        // Builds one bracketed block per experiment. Each condition shows the last searchPath
        // element (or an empty string) followed by the comparison key and value.
        val log = StringBuffer()
        remoteConfig.abExperiments.forEach {
            log.append("\t\t [experimentId: ${it.experimentId}\n\t\t updateDate: ${it.updateDate}\n\t\t creationDate: ${it.creationDate}\n\t\t completionDate: ${it.completionDate}\n\t\t conditions:")
            it.conditions.forEach { condition ->
                log.append(
                    "\n\t\t\t[eventCode: ${condition.eventCode}\n\t\t\tcondition: ${
                        condition.searchPath.lastOrNull() ?: ""
                    } ${condition.comparison.key} ${condition.comparison.value}]"
                )
            }
            log.append("]\n")
        }

        val defaultKeys = remoteConfig.defaultParameters.defaults.keys.joinToString(", ")
        val remoteKeys =
            remoteConfig.remoteParameters.parameters.keys.joinToString(", ")
        Logger.debug(
            "[A/B-Test Module] For user [${stateManager.getActiveUser().userId}] the remote configuration has been received:\n\tcurrent experiment version: ${remoteConfig.experimentsVersion}\n\texperiments:\n" +
                    log +
                    "\tcurrent remote version: ${remoteConfig.remoteVersion}\n\tdefault parameters: $defaultKeys\n\tremote parameters: $remoteKeys"
        )
    }

    /**
     * Syncs the stored experiments with the remote list. Example: stored ids [1, 2, 3] and remote
     * [2, 4] update 2, insert 4 with a state for the active user, and delete 1 and 3. The states
     * of deleted experiments are removed for every user, because that state query is not filtered
     * by user.
     */
    override fun applyExperiments(remoteExperiments: List<AbTestsExperiment>) {
        val activeProject = stateManager.activeProject
        val activeUser = stateManager.getActiveUser()
        val existExperiments = getAllExperiments()
        val existExperimentsIds = existExperiments.map { it.experimentId }.toMutableList()

        remoteExperiments.forEach {
            // Removing each remote id leaves only the stored ids that the server no longer sends,
            // and those are the ones deleted below.
            existExperimentsIds.remove(it.experimentId)
            val existExperiment = existExperiments.find { e -> e.experimentId == it.experimentId }
            if (existExperiment != null) {
                val state = updateExperiment(
                    localExp = existExperiment,
                    remoteExp = it
                )
                // A non-null result is the experimentId whose run ability must be restored for the
                // active user.
                if (state != null) {
                    updateExperimentState(state)
                }
            } else {
                saveExperiment(activeProject.idKey, it)
                saveExperimentState(activeUser.idKey, it.experimentId)
            }
        }
        val expForDelete = existExperiments.filter { existExperimentsIds.contains(it.experimentId) }
        deleteExperiments(expForDelete)
        val expStateForDelete = (this
            .abTestExperimentsStateStorage
            .getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>)
            .filter { existExperimentsIds.contains(it.experimentId) }

        deleteExperimentsState(expStateForDelete)
    }

    /**
     * Returns the parameter keys of the stored experiment whose experimentId equals the marker's
     * idKey; returns an empty list when there is no marker or no match.
     */
    override fun getActiveExperimentParameterKeys(): List<String> {
        val activeExperimentMarker = abTestManager.activeExperimentMarker
        val activeExp = getAllExperiments().find {
            if (activeExperimentMarker != null) {
                it.experimentId == activeExperimentMarker.idKey
            } else {
                false
            }
        }

        return activeExp?.parameters?.map { it.key } ?: emptyList()
    }

    /**
     * Returns false without a marker; returns true once the marked experiment is no longer stored
     * for the project, for example after applyExperiments or deleteExpiredExperiments removed it.
     */
    override fun activeExperimentIsExpired(): Boolean {
        val activeExperimentMarker = abTestManager.activeExperimentMarker ?: return false

        val existExperiments = getAllExperiments()
        return !existExperiments.map { it.experimentId }
            .contains(activeExperimentMarker.idKey)
    }

    /**
     * Adds a state only for experiments that the active user has no state for, so existing states
     * and their runAbility values stay unchanged; calling it twice adds nothing new.
     */
    override fun createExperimentState() {
        val activeUser = stateManager.getActiveUser()
        val existsExperimentStateIds = this.getExperimentStatesForActiveUser()
            .map { it.experimentId }

        this.getAllExperiments().map { it.experimentId }.forEach { experimentId ->
            if (experimentId !in existsExperimentStateIds) {
                saveExperimentState(activeUser.idKey, experimentId)
            }
        }
    }

    /**
     * completionDate is compared with the current epoch milliseconds; 0 means no completion date,
     * so that experiment is kept. Example: completionDate 1000 and now 2000 gives a delete. States
     * of the deleted experiments are removed for all users.
     */
    override fun deleteExpiredExperiments() {
        val expForDelete = mutableListOf<AbTestsExperiment>()
        this.getAllExperiments().forEach {
            if (System.currentTimeMillis() >= it.completionDate && it.completionDate != 0L) {
                expForDelete.add(it)
            }
        }
        val expIdsForDelete = expForDelete.map { it.experimentId }

        deleteExperiments(expForDelete)

        val expStateForDelete = (this
            .abTestExperimentsStateStorage
            .getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>)
            .filter { expIdsForDelete.contains(it.experimentId) }

        deleteExperimentsState(expStateForDelete)
    }

    /**
     * Turns off runAbility for the active user's matching states, one update per state. It also
     * removes the ids from the manager's suitable list, including ids that have no stored state.
     */
    override fun markAsRefused(experimentIds: List<Long>) {
        val experimentStates = this.getExperimentStatesForActiveUser().filter { experimentIds.contains(it.experimentId) }
        experimentStates.forEach {
            it.runAbility = false
            this
                .abTestExperimentsStateStorage
                .update(listOf(EventParam("_id", SqlValue.Long(it.idKey))), it)
        }
        // removeAll drops every occurrence of each id; the filtered copy is then assigned back to
        // the manager.
        val suitableExperiments = abTestManager.suitableExperiments.toMutableList()
        suitableExperiments.removeAll(experimentIds)
        abTestManager.suitableExperiments = suitableExperiments
    }

    /**
     * Deletes states and remote parameter rows for the listed users across all projects;
     * experiment and project rows are kept because other users share them.
     */
    override fun deleteRemoteDataForUsers(userIds: List<Long>) {
        if (userIds.isEmpty()) return

        // delete all experiment states
        val expStateForDelete = (this
            .abTestExperimentsStateStorage
            .getAll(AbTestsExperimentState.columnsTypes) as List<AbTestsExperimentState>)
            .filter { userIds.contains(it.userId) }

        deleteExperimentsState(expStateForDelete)

        // delete all config which related to any user from [userIds]
        val remoteParametersForDelete = (this
            .remoteConfigParametersStorage
            .getAll(RemoteConfigParameters.columnsTypes) as List<RemoteConfigParameters>)
            .filter { userIds.contains(it.userId) }

        deleteRemoteParameters(remoteParametersForDelete)
    }

    /**
     * Reads the first tool row, looks up the metadata key for the active project, and treats its
     * value as a comma-separated list of user idKeys. Returns false when there is no tool row, no
     * metadata, or the active user is not listed.
     */
    override fun needMigrateABTest(): Boolean {
        val tool =  (this
            .toolsRepository
            .getAll(SdkTools.columnsTypes) as List<SdkTools>)
            .firstOrNull()
            ?: return false

        val projectId = this.stateManager.activeProject.idKey.toString()
        val userId = this.stateManager.getActiveUser().idKey.toString()

        val key = tool.getProjectKeyById(projectId)
        val ids = tool.getMetadataByKey(key)?.toString()?.split(",")?.toMutableList() ?: return false

        // Example: metadata "3,7" with active user 7 becomes "3" and returns true; with user 3
        // next, the key is removed entirely. This makes each listed user get true only once per
        // entry.
        if (ids.contains(userId)) {
            ids.remove(userId)
            if (ids.isEmpty()) tool.removeMetadataByKey(key) else tool.setMetadataByKey(key, ids.joinToString(","))
            this.toolsRepository.update(listOf(EventParam("_id", SqlValue.Long(tool.idKey))), tool)
            return true
        }

        return false
    }

    /**
     * Reloads the manager's remote version from the stored row, or null if none exists, undoing
     * the 0 set by clearVersion; the experiments version is not reloaded.
     */
    override fun resetParametersVersion() {
        this.abTestManager.remoteVersion = this.getSavedRemoteParameters()?.remoteVersion
    }
}
