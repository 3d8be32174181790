/*
 * Selects A/B experiments for the active user and keeps their remote config current, reacting to
 * backend config replies, offer replies and user, level and people changes through callbacks.
 * prepareCallbacks installs those handlers, and the config and offer handlers run their work on
 * QueueManager.runIncoming. startAbTestLogic restores a stored experiment marker, tries a local
 * experiment, or starts a search driven by an event provider on the event controller. A match
 * pauses report sending, requests an offer and starts an activation timer. An accepted offer
 * activates the marker and pushes the new config to storage and the listener; a refusal or timeout
 * resumes the search.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeKey
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.external.abtest.DTDRemoteConfigUpdate
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.backend.repository.RemoteConfigDiff
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.IRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService

/**
 * Holds no lock of its own; the shared state lives in the injected services and the event
 * controller, which every callback and public method reads and changes.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {
    /**
     * Every service is read from the factory once, at construction, and kept for the life of this
     * object.
     */
    private val abTestConfigService: IAbTestConfigService =
        servicesFactory.abTestConfigService
    private val remoteConfigService: IRemoteConfigService =
        servicesFactory.remoteConfigService

    private val involvedExpService: IInvolvedExperimentsService =
        servicesFactory.involvedExperimentsService
    private val suitableExpService: ISuitableExperimentsService =
        servicesFactory.suitableExperimentsService
    private val userConfigService: IUserConfigService =
        servicesFactory.userConfigService
    private val taskService: ITaskService =
        servicesFactory.taskService

    private val reportService: IReportService =
        servicesFactory.reportService
    private val userService: IUserService =
        servicesFactory.userService
    private val projectService: IProjectService =
        servicesFactory.projectService
    private val peopleService: IPeopleService =
        servicesFactory.peopleService

    /**
     * Written by startActivity and stopActivity; only the offer no-connection handler reads it, to
     * skip retrying the offer request while the app is in the background.
     */
    private var isApplicationForeground = true

    /**
     * Identifier requests are disabled before any handler is installed; then the backend, offer
     * and service handlers are set, in that order.
     */
    override fun prepareCallbacks() {
        userService.disableIdentifierRequests()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    /**
     * The level is stored before configActualization because updateAudienceState reads
     * currentUserLevel when it builds the audience data.
     */
    override fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration) {
        tryClearTestExperiment()
        userConfigService.currentUserLevel = analyticsConfig.currentLevel
        configActualization()
    }


    /**
     * Each read recomputes the parameters with no experiment marker; when there is no active user
     * id, the string "dtd_empty_user" is reported instead.
     */
    override val config: UserRemoteConfig
        get() {
            userConfigService.toRemoteConfigParameters(null)
            return UserRemoteConfig(
                userConfigService.userConfig,
                userService.getActiveUserId() ?: "dtd_empty_user",
                userService.isDefaultUser
            )
        }

    /**
     * An involved experiment is cancelled if a marker exists; otherwise any experiments still
     * waiting for an offer are cancelled. Either way the active experiment and the activation
     * timer are stopped, and the search restarts with parameters reset to defaults rather than
     * local values.
     */
    override fun resetConfig() {
        val currentExperiment = involvedExpService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExpService.suitableExperiments
        if (currentExperiment != null) {
            suitableExpService.markAsProcessed(listOf(currentExperiment.idKey))
            Logger.warning("[A/B-Test Module] Involved experiment [${currentExperiment.idKey}] canceled!")
        } else if (suitableExperiments.isNotEmpty()) {
            suitableExpService.markAsProcessed(suitableExperiments)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
        }
        involvedExpService.stopActiveExperiment()
        taskService.activationTask.stopTask()
        restartSearchExperiment(true)
    }

    /**
     * Setting resetConfigState changes the next configUpdate: if a saved remote version exists,
     * that reply only clears the version and drops the flag instead of applying parameters.
     */
    override fun resetActiveConfigData() {
        remoteConfigService.resetConfigState = true
        remoteConfigService.deleteActiveConfig()
        remoteConfigService.clearUpdatedKeys()
    }

    override fun invalidateActiveConfig() {
        remoteConfigService.invalidateActiveConfig()
    }


    /**
     * A provider is installed only when no experiment is marked and none exists yet, so a provider
     * already set by a running search is not replaced.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (involvedExpService.isMarkedExperimentFound()) {
            return
        }
        if (eventController.eventProvider != null) {
            return
        }
        eventController.eventProvider = { foundExperiments: EventObject ->
            searchSuitableExperiment(
                foundExperiments
            )
        }
    }

    /**
     * A valid activation timeout means an offer is still pending. Going to the background cancels
     * it: reports resume, the waiting experiments are marked processed and the marker is cleared.
     * The provider is always removed, so no search starts from events sent while in the
     * background.
     */
    override fun stopActivity() {
        isApplicationForeground = false
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()
            startReportSending()
            suitableExpService.markAsProcessed(suitableExpService.suitableExperiments)
            involvedExpService.clearExperimentMarker()
        }
        eventController.eventProvider = null
    }

    /**
     * Очистка id зафиксированного эксперимента в тех случаях,
     * когда мы находимся в режиме тестирования, а кэширование выбранного эксперимента не включено
     */
    private fun tryClearTestExperiment() {
        if (!involvedExpService.isNeedCacheTestingExperiment()) {
            val marker = involvedExpService.tryLoadExperimentMarker()
            if (marker != null) {
                // Только в случаях, когда выбранный эксперимент действительно является тестовым,
                // значит он был выбран ранее при тестировании
                if (involvedExpService.isExperimentTesting(marker.idKey)) {
                    remoteConfigService.markAsRefused(listOf(marker.idKey))
                    involvedExpService.clearExperimentMarker()
                }
            }
        }
    }

    /**
     * Three outcomes, tried in order. A stored marker is re-applied, and the config is pushed only
     * if a migration is needed. A matching local experiment starts the offer flow. Otherwise the
     * parameters are built without an experiment and a search starts.
     */
    private fun configActualization() {
        abTestConfigService.receiveABConfig()

        val migrateTestConfig = remoteConfigService.needMigrateABTest()
        val currentExperiment = involvedExpService.tryLoadExperimentMarker()

        // Попытка загрузить локальный эксперимент и применить его
        if (currentExperiment != null) {
            eventController.setExperimentMarker(currentExperiment)
            involvedExpService.activateExperimentMarker(currentExperiment)
            userConfigService.toRemoteConfigParameters(currentExperiment)
            if (migrateTestConfig) {
                updateConfig()
            }
            return
        }

        // Попытка использовать резервный локальный эксперимент, при отсутсвии текущего
        val isTrySearchSuccess = trySearchLocalExperiment()
        if (isTrySearchSuccess) {
            return
        }

        userConfigService.toRemoteConfigParameters(null)
        startSearchExperiment()
    }

    /**
     * Does nothing without an active user. The parameters are rebuilt and the changed keys read
     * before the updated keys are cleared. The config is then stored as new, written under the
     * user id and default-user flag, and any listener receives the changed keys.
     */
    private fun updateConfig() {
        val activeUserId = userService.getActiveUserId()
        if (activeUserId == null) {
            return
        }

        userConfigService.toRemoteConfigParameters(null)
        val config = userConfigService.userConfig
        val changedKeys = userConfigService.changedConfigParams
        remoteConfigService.clearUpdatedKeys()
        Core.getInstance().remoteConfigStorage.updateNewConfig(config)
        Core.getInstance().remoteConfigStorage.writeConfig(
            activeUserId,
            userService.isDefaultUser,
            config
        )
        remoteConfigListener?.let { listener ->
            val mappedChanges = changedKeys.map { (key, value) ->
                DTDRemoteConfigChangeKey(key, value)
            }
            listener.onChanged(DTDRemoteConfigUpdate(mappedChanges))
        }
    }

    /**
     * Tears down all per-user state: the timer, marker, provider, active experiment, audience
     * marks, pending experiments, parameter version and level. resetConfigState is cleared so the
     * next config reply applies normally; configActualization then runs again for the new user.
     */
    private fun changeUser() {
        Logger.debug("[A/B-Test Module] changeUser called")

        taskService.activationTask.stopTask()
        remoteConfigService.clearUpdatedKeys()

        eventController.setExperimentMarker(null)
        eventController.eventProvider = null

        involvedExpService.stopActiveExperiment()

        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.clearTemporaryProcessedExperiments()
        suitableExpService.suitableExperiments = null

        remoteConfigService.resetParametersVersion()
        remoteConfigService.createExperimentState()
        userConfigService.currentUserLevel = null
        suitableExpService.resetAudienceState()

        remoteConfigService.resetConfigState = false
        configActualization()
    }

    private fun prepareBackendCallBacks() {
        abTestConfigService.configUpdate = { config ->
            QueueManager.runIncoming {

                // Collects the keys changed by applying parameters; updateKeysWithActiveExperiment
                // later turns them into per-key sources.
                val diff = RemoteConfigDiff()
                val projVersion = remoteConfigService.getRemoteParametersProjectVersion()
                val projBackendVersion = config.remoteVersion
                val lastSavedVersion = remoteConfigService.lastSavedRemoteVersion

                // This is the reset path requested by resetActiveConfigData. Nothing else in the
                // reply is applied, and no experiment search follows.
                if (lastSavedVersion != null && remoteConfigService.resetConfigState) {
                    remoteConfigService.clearVersion()
                    remoteConfigService.resetConfigState = false

                } else {
                    // A new project version replaces the full parameter set, while the same
                    // version only updates the current parameters; both add their changes to diff.
                    if (projVersion != projBackendVersion) {
                        val localDiff = remoteConfigService.applyNewRemoteParameters(config)
                        diff.add(localDiff)

                    } else {
                        val localDiff = remoteConfigService.updateCurrentRemoteParameters(config)
                        diff.add(localDiff)
                    }

                    // The active experiment's keys are captured before experiments are re-applied,
                    // so keys of an experiment that this reply expires can still be reported.
                    val currentExperimentParameters =
                        remoteConfigService.getActiveExperimentParameterKeys()
                    val projExpVersion = remoteConfigService.getAbTestsProjectVersion()
                    val expBackendVersion = config.experimentsVersion
                    val isTesting = config.abExperiments.any { it.isTesting() }


                    // Experiments are re-applied when no version is stored, when the backend
                    // version differs, or when any experiment is a testing one; testing
                    // experiments are re-applied even at an unchanged version.
                    if (projExpVersion != null) {
                        if (projExpVersion != expBackendVersion || isTesting) {
                            remoteConfigService.applyAbTestConfig(config)
                            remoteConfigService.applyExperiments(config.abExperiments)
                        }

                    } else {
                        remoteConfigService.applyAbTestConfig(config)
                        remoteConfigService.applyExperiments(config.abExperiments)
                    }

                    remoteConfigService.createExperimentState()
                    val currentExperimentIsExpired =
                        remoteConfigService.activeExperimentIsExpired()
                    // An expired experiment is stopped and its marker removed, so events no longer
                    // carry it.
                    if (currentExperimentIsExpired) {
                        involvedExpService.stopActiveExperiment()
                        eventController.setExperimentMarker(null)
                    }

                    val updatedKeys = updateKeysWithActiveExperiment(
                        currentExperimentParameters,
                        diff,
                        currentExperimentIsExpired
                    )
                    remoteConfigService.saveUpdatedKeys(updatedKeys)

                    val mergedUserData =
                        remoteConfigService.enrichUserData(config.summaryBackendData)
                    updateAudienceState(mergedUserData)
                    // Early exits, in order: an offer is already pending; an experiment is
                    // running, so only its parameters are refreshed; a local experiment matched
                    // and went to offer. Only when none apply are pending parameters pushed and a
                    // fresh search started.
                    if (suitableExpService.suitableExperiments.isNotEmpty()) {
                        return@runIncoming
                    }
                    if (tryUpdateParametersOnActiveExperiment()) {
                        return@runIncoming
                    }
                    if (trySearchLocalExperiment()) {
                        return@runIncoming
                    }

                    if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        updateConfig()
                    }

                    startSearchExperiment()
                }
            }
        }

        // The no-connection handler is installed with the config handler, before any request
        abTestConfigService.configUpdateNoConnection = {
            QueueManager.runIncoming {
                // Without a connection only expiry is handled. If no active experiment expired,
                // nothing else happens. The empty diff means each key of the expired experiment
                // becomes Remote if it is among actualRemoteDefaultKeys, and Defaults if not.
                val currentExperimentParameters =
                    remoteConfigService.getActiveExperimentParameterKeys()

                remoteConfigService.deleteExpiredExperiments()
                val currentExperimentIsExpired =
                    remoteConfigService.activeExperimentIsExpired()
                if (currentExperimentIsExpired) {
                    involvedExpService.stopActiveExperiment()
                    eventController.setExperimentMarker(null)

                    val updatedKeys = updateKeysWithActiveExperiment(
                        currentExperimentParameters,
                        diff = RemoteConfigDiff(),
                        currentExperimentIsExpired
                    )
                    remoteConfigService.saveUpdatedKeys(updatedKeys)

                    if (trySearchLocalExperiment()) {
                        return@runIncoming
                    }

                    if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                        updateConfig()
                    }
                    startSearchExperiment()
                }
            }
        }
    }

    /**
     * Maps config keys to the source they now come from. Expired: experiment keys [a,b], diff
     * updated [b], default keys [] gives a→Defaults, b→Remote. Not expired: experiment keys are
     * dropped from the diff, so keys kept by the experiment are not reported. With keys [a],
     * updated [a,c] and deleted [d], the result is c→Remote, d→Defaults.
     */
    private fun updateKeysWithActiveExperiment(
        experimentKeys: List<String>,
        diff: RemoteConfigDiff,
        experimentIsExpired: Boolean
    ): MutableMap<String, DTDRemoteConfigSource> {
        val updatedKeys = mutableMapOf<String, DTDRemoteConfigSource>()
        val localDiff = diff.copy()


        if (experimentIsExpired) {
            val defaultKeys = remoteConfigService.actualRemoteDefaultKeys
            experimentKeys.forEach { key ->
                if (!localDiff.updatedKeys.contains(key) && !defaultKeys.contains(key)) {
                    updatedKeys[key] = DTDRemoteConfigSource.Defaults
                } else {
                    updatedKeys[key] = DTDRemoteConfigSource.Remote
                }
            }
        } else {
            experimentKeys.forEach { key ->
                localDiff.updatedKeys.remove(key)
                localDiff.deletedKeys.remove(key)
            }
        }

        // Keys already set by the expiry branch keep their source; only the remaining diff keys
        // are added.
        localDiff.updatedKeys.forEach { key ->
            if (!updatedKeys.containsKey(key)) {
                updatedKeys[key] = DTDRemoteConfigSource.Remote
            }
        }

        localDiff.deletedKeys.forEach { key ->
            if (!updatedKeys.containsKey(key)) {
                updatedKeys[key] = DTDRemoteConfigSource.Defaults
            }
        }

        return updatedKeys
    }

    /**
     * Returns true whenever an experiment has started, even when there was nothing to push, so the
     * caller does not start a search.
     */
    private fun tryUpdateParametersOnActiveExperiment(): Boolean {
        if (involvedExpService.isActiveExperimentStarted()) {
            if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                updateConfig()
            }
            return true
        }

        return false
    }

    private fun offerCallBacks() {
        abTestConfigService.offerUpdate = { responseInfo, expBackendRequest ->
            QueueManager.runIncoming {
                // Timeout validity is read before stopTask, so the branch reflects whether the
                // reply arrived inside the activation window.
                val isTimeoutValid = taskService.activationTask.isTimeoutValid
                taskService.activationTask.stopTask()
                // A late reply is used only if it is empty, to mark the requested experiments
                // refused; a late acceptance is dropped.
                if (!isTimeoutValid) {
                    if (responseInfo.isEmpty()) {
                        remoteConfigService.markAsRefused(expBackendRequest.suitableExperiments)
                        return@runIncoming
                    }
                } else {
                    // An empty reply in time refuses the requested experiments, pushes any pending
                    // parameters and restarts the search with local parameters.
                    if (responseInfo.isEmpty()) {
                        remoteConfigService.markAsRefused(expBackendRequest.suitableExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [${expBackendRequest.suitableExperiments}] marked as refused")
                        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
                            updateConfig()
                        }
                        restartSearchExperiment()
                        return@runIncoming
                    }

                    // Only the first accepted experiment is used; an empty list here ends the
                    // handler without changes.
                    val response = responseInfo.firstOrNull() ?: return@runIncoming
                    val acceptedMarker = ExperimentMarker(response.id, response.group)

                    Logger.info("[A/B-Test Module] Offer accept experiment id:[${acceptedMarker.idKey}] group:[${acceptedMarker.group}]")
                    involvedExpService.activateExperimentMarker(acceptedMarker)

                    val currentExperimentParameters = remoteConfigService.getActiveExperimentParameterKeys()
                    val updatedKeys = mutableMapOf<String, DTDRemoteConfigSource>()
                    // Every parameter key of the newly active experiment is reported with the
                    // AbTest source.
                    currentExperimentParameters.forEach { key -> updatedKeys[key] = DTDRemoteConfigSource.AbTest }
                    remoteConfigService.saveUpdatedKeys(updatedKeys)

                    eventController.setExperimentMarker(acceptedMarker)
                    // Clearing the provider stops any further searching while this experiment is
                    // active.
                    eventController.eventProvider = null

                    startReportSending()
                    updateConfig()
                }
            }
        }

        // Retries the offer request only while the app is in the foreground and the activation
        // window is still open; otherwise nothing is retried and the activation timer alone
        // decides the outcome.
        abTestConfigService.offerNoConnection = {
            QueueManager.runIncoming {
                if (!isApplicationForeground) {
                    return@runIncoming
                }

                if (!taskService.activationTask.isTimeoutValid) {
                    return@runIncoming
                }
                abTestConfigService.receiveAbBackendOffers()
            }
        }

        // An exception raised because the user changed during an offer is only logged.
        abTestConfigService.offerUserChanged = { ex ->
            Logger.warning("", ex)
        }
    }

    private fun servicesCallBacks() {
        userService.setLevelIsChanged { currentLevel ->
            val audienceStateLevel = suitableExpService.audienceStateLevel
            // The audience is refreshed and searched only when the new level differs from the one
            // in the audience state or no level is stored yet.
            if (audienceStateLevel == null || currentLevel != audienceStateLevel) {
                userConfigService.currentUserLevel = currentLevel
                updateAudienceState(null)
                searchSuitableExperiment(null)
            }
        }

        userService.setUsersIdsForDelete { usersIdsForDelete ->
            remoteConfigService.deleteRemoteDataForUsers(usersIdsForDelete)
        }

        // A changed people card can change audience matching, so the audience is rebuilt and
        // searched again without an event.
        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }

        // With a listener set and a real change, only the active config folder is renamed for the
        // current user; every other case runs the full changeUser teardown.
        userService.setUserIsChanged { isChanged ->
            if (remoteConfigListener != null && isChanged) {
               val activeUserId = userService.getActiveUserId()
               val defaultUser = userService.isDefaultUser
               Core.getInstance()
                   .remoteConfigStorage
                   .renameActiveConfigFolder(activeUserId, defaultUser)

            } else {
                changeUser()
            }
        }
    }

    /**
     * Searches once at once without an event, then installs a provider so later events keep the
     * search going.
     */
    private fun startSearchExperiment() {
        updateAudienceState(null)
        searchSuitableExperiment(null)
        eventController.eventProvider = { freezedEvent: EventObject ->
            searchSuitableExperiment(
                freezedEvent
            )
        }
    }

    /**
     * By default parameters fall back to local values; resetConfig passes true to fall back to
     * defaults. The marker is cleared, the provider reinstalled and reporting resumed.
     */
    private fun restartSearchExperiment(toDefaults: Boolean = false) {
        if (toDefaults) {
            userConfigService.resetParametersToDefaults()
        } else {
            userConfigService.resetParametersToLocal()
        }

        involvedExpService.clearExperimentMarker()
        eventController.setExperimentMarker(null)

        eventController.eventProvider = { freezedEvent: EventObject ->
            searchSuitableExperiment(
                freezedEvent
            )
        }
        startReportSending()
    }

    /**
     * Nothing happens if an experiment is already marked, if report sending is off
     * (processFoundExperiments turns it off while an offer is pending) or if nothing matched.
     */
    private fun searchSuitableExperiment(freezedEvent: EventObject?) {
        if (involvedExpService.isMarkedExperimentFound()) {
            return
        }
        val suitableExperiments = suitableExpService.searchSuitableExperiments(freezedEvent)

        if (!eventController.isReportSendingEnable() ||
            suitableExperiments.isEmpty()
        ) {
            return
        }


        // The triggering event is passed to freezeEvent before reporting stops; startReportSending
        // later calls clearFreezedEvent.
        if (freezedEvent != null) {
            eventController.freezeEvent(freezedEvent)
        }

        processFoundExperiments(suitableExperiments)
    }

    /**
     * Returns true only when stored local experiments exist and at least one matches the freshly
     * rebuilt audience, in which case the offer flow has already started.
     */
    private fun trySearchLocalExperiment(): Boolean {
        if (suitableExpService.hasLocalExperiments()) {
            updateAudienceState(null)
            val localSuitableExperiments = suitableExpService.searchSuitableExperiments(null)

            if (localSuitableExperiments.isNotEmpty()) {
                processFoundExperiments(localSuitableExperiments)
                return true
            }
        }

        return false
    }

    /**
     * Buffered events are sent before reporting stops. Removing the provider prevents a second
     * search while the offer is pending. The stored list is what the offer request, stopActivity
     * and the timeout handler read.
     */
    private fun processFoundExperiments(suitableExperiments: List<Long>) {
        Logger.info("[A/B-Test Module] Suitable experiment is found!")

        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.eventProvider = null

        suitableExpService.suitableExperiments = suitableExperiments
        abTestConfigService.receiveAbBackendOffers()
        // If no offer arrives before the activation timeout, cancel the found experiments and resume searching
        taskService.activationTask.launchTask {
            timesUpOnActivatingFoundExperiment()
            restartSearchExperiment()
        }
    }

    /**
     * The frozen event is cleared first; reporting is then re-enabled and buffered events sent.
     */
    private fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Builds local audience data from level, screen size, language and country; country is null
     * when there are no user properties. Old check marks are removed before updating so earlier
     * matches do not persist. A null backendUserData is passed for local-only refreshes.
     */
    private fun updateAudienceState(backendUserData: UserData?) {
        val currentLevel = userConfigService.currentUserLevel
        val peopleParameters = peopleService.getParameters(true)
        val people = People(currentLevel, 0L, peopleParameters, null)

        val screenInches = projectService.deviceResolution.screenInches
        val language = projectService.deviceConstants.language
        val country: String? = remoteConfigService.userProperties?.country
        val localAudienceData =
            AudienceLocalData(screenInches, country, language, level = currentLevel)

        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(localAudienceData, people, backendUserData)
    }

    /**
     * Runs when the activation timer fires. Any experiments still waiting are marked processed,
     * and pending parameters are pushed before the caller restarts the search.
     */
    private fun timesUpOnActivatingFoundExperiment() {
        val involvedExperiments = suitableExpService.suitableExperiments
        if (involvedExperiments.isNotEmpty()) {
            Logger.warning("[A/B-Test Module] Involved experiments [${involvedExperiments.joinToString(", ")}] was cancelled.\n\tReason: time is over")
            suitableExpService.markAsProcessed(involvedExperiments)
        }

        if (remoteConfigService.hasNotAppliedRemoteParameters()) {
            updateConfig()
        }
    }
}
