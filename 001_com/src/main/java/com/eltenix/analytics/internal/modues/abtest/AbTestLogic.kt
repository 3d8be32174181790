/*
 * Runs the client side of A/B tests. It refreshes the remote config, checks each incoming event
 * for an experiment the user fits, asks the backend for an offer, and then applies or drops the
 * offered group's parameters, telling the remote-config listener each outcome. prepareCallbacks
 * wires the backend, offer and service callbacks, and several of them move onto
 * QueueManager.runIncoming before acting. The event controller's event provider is the search
 * hook: it is installed while searching and removed while an offer is pending or an experiment is
 * active, and report sending pauses over that same window. Two timed tasks bound the waiting:
 * configTask for the config and activationTask for the offer.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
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
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService

/**
 * remoteConfigListener is nullable, so every notification is skipped when it is null, and
 * userIsChanged ignores user switches entirely in that case.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {

    private val abTestConfigService: IAbTestConfigService = servicesFactory.abTestConfigService
    private val remoteConfigService: IAbTestRemoteConfigService = servicesFactory.abTestRemoteConfigService
    private val involvedExpService: IInvolvedExperimentsService = servicesFactory.involvedExperimentsService
    private val suitableExpService: ISuitableExperimentsService = servicesFactory.suitableExperimentsService
    private val userConfigService: IUserConfigService = servicesFactory.userConfigService
    private val taskService: ITaskService = servicesFactory.taskService
    private val reportService: IReportService = servicesFactory.reportService
    private val userService: IUserService = servicesFactory.userService
    private val projectService: IProjectService = servicesFactory.projectService
    private val peopleService: IPeopleService = servicesFactory.peopleService

    /**
     * Starts true and is toggled by startActivity and stopActivity; while it is false, an offer
     * that misses the activation timeout is neither reported as a failure nor marked, so it is
     * left untouched.
     */
    private var isApplicationForeground = true
    /**
     * Set only when the config timer fires; while true, searchSuitableExperiment and
     * updateAudienceState return at once, and only changeUser sets it back to false.
     */
    private var isABLogicStopped: Boolean = false

    /**
     * Drops expired experiments, refreshes the audience without backend user data, then requests
     * the config. The config timer is launched only when isTimeoutValid is false and holdUpTime is
     * above zero, so a hold-up time of 0 starts no timer; if the timer fires, the module stops
     * searching and reports Failure.
     */
    private fun configActualization() {
        remoteConfigService.deleteExpiredExperiments()
        updateAudienceState(null)
        abTestConfigService.receiveABConfig()
        if (!taskService.configTask.isTimeoutValid && taskService.configTask.holdUpTime > 0) {
            taskService.configTask.launchTask {
                isABLogicStopped = true
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    /**
     * The first search with a null event lets already stored state match at once; afterwards every
     * event passed through the provider triggers another search.
     */
    private fun startSearchExperiment() {
        searchSuitableExperiment(
            null
        )
        eventController.setEventProvider { event ->
            searchSuitableExperiment(event)
        }
    }

    /**
     * Used when a marker is already stored. Reports are paused and the config timer is cancelled
     * before the activation timer starts. If that timer fires, the stored experiment is marked
     * processed and searching restarts. The listener gets Success and onPrepareToChange before the
     * parameters are applied.
     */
    private fun tryActivateExperiment(marker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.configTask.stopTask()
        taskService.activationTask.launchTask {
            val involved = involvedExpService.tryLoadExperimentMarker()
            if (involved != null) {
                Logger.error("[A/B-Test Module] Involved experiment [${involved.idKey}] was cancelled.\n\tReason: time is over")
                suitableExpService.markAsProcessed(listOf(involved.idKey))
            } else {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            restartSearchExperiment()
        }

        remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        remoteConfigListener?.onPrepareToChange()

        tryIntersectionParameters(marker)
    }

    /**
     * toRemoteConfigParameters returning false means the group's parameters could not be merged;
     * the experiment is marked processed and searching restarts before Failure is reported, so the
     * listener sees already cleared parameters.
     */
    private fun tryIntersectionParameters(marker: ExperimentMarker) {
        if (userConfigService.toRemoteConfigParameters(marker)) {
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
        } else {
            val error = Exception("[A/B-Test Module] Involved experiment [${marker.idKey}] was cancelled.\n\tReason: remote configuration intersection error")
            stopAndRestart(listOf(marker.idKey))
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
        }
    }

    /**
     * Tears down everything tied to the previous user before re-running config actualization: it
     * stops the activation timer, clears the stopped flag, the markers, the provider and the
     * temporary processed list, and recreates experiment and audience state. It then activates the
     * new user's stored marker if there is one.
     */
    private fun changeUser(prevUser: User) {
        taskService.activationTask.stopTask()
        isABLogicStopped = false
        suitableExpService.removeAudienceCheckMarks()
        eventController.setExperimentMarker(null)
        eventController.setEventProvider(null)
        involvedExpService.cacheExperimentMarker(null)
        suitableExpService.clearTemporaryProcessedExperiments()
        involvedExpService.stopActiveExperiment()
        remoteConfigService.createExperimentState()
        suitableExpService.resetAudienceState()
        configActualization()
        val involvedMarker = involvedExpService.tryLoadExperimentMarker()
        if (involvedMarker != null) {
            tryActivateExperiment(involvedMarker)
        }
        else if (involvedExpService.isUserHasInvolvedGroup(prevUser)) {
            userConfigService.clearRemoteConfigParameters()
            remoteConfigListener?.onPrepareToChange()
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
            startSearchExperiment()
        }
        else {
            startSearchExperiment()
        }
    }

    /**
     * Cancels an offer or experiment for the given ids. They are marked processed so the next
     * search skips them, and the marker is detached from outgoing events.
     */
    private fun stopAndRestart(experimentIds: List<Long>) {
        taskService.activationTask.stopTask()
        suitableExpService.markAsProcessed(experimentIds)
        eventController.setExperimentMarker(null)
        restartSearchExperiment()
    }

    /**
     * Shared exit path after timeouts, refusals and resets: it clears the parameters and the
     * stored marker, reinstalls the search provider and resumes reporting.
     */
    private fun restartSearchExperiment() {
        userConfigService.clearRemoteConfigParameters()
        involvedExpService.clearExperimentMarker()
        eventController.setEventProvider { event ->
            searchSuitableExperiment(event)
        }
        startReportSending()
    }

    /**
     * The frozen event is cleared before sending resumes, then the buffered events are flushed.
     */
    private fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()

    }

    private fun searchSuitableExperiment(event: EventObject?) {
        //если ABTestLogic остановлен или помеченный эксперимент найден, то выходим
        if (isABLogicStopped || involvedExpService.isMarkedExperimentFound) return
        val suitable = suitableExpService.searchSuitableExperiments(event)
        // The search still runs while report sending is disabled, but its result is dropped, so
        // events arriving during a pending offer cannot start a second offer.
        if (!eventController.isReportSendingEnable || suitable.isEmpty()) return
        Logger.info("[A/B-Test Module] Suitable experiment is found!")
        // Only an event-driven match has an event to freeze; matches from a null-event search skip
        // this.
        if (event != null) {
            eventController.freezeEvent(event)
        }
        // Buffered events are flushed before sending pauses, so events recorded before the match
        // still go out.
        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.setEventProvider(null)
        suitableExpService.setSuitableExperiments(suitable)
        // Success is reported only while the config timer is still valid, and the timer is stopped
        // so it cannot later report Failure.
        if (taskService.configTask.isTimeoutValid) {
            taskService.configTask.stopTask()
            remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        }
        remoteConfigListener?.onPrepareToChange()
        // If the offer does not arrive or get started in time, an accepted but unstarted
        // experiment is marked processed; with or without a marker, searching restarts.
        taskService.activationTask.launchTask {
            val marker = involvedExpService.tryLoadExperimentMarker()
            if (marker != null) {
                suitableExpService.markAsProcessed(listOf(marker.idKey))
                Logger.warning("[A/B-Test Module] Involved experiment [${marker.idKey}] was cancelled.\n\tReason: time is over")
            }
            restartSearchExperiment()
        }
        // The answer arrives through offerUpdate, offerNoConnection or offerUserChanged.
        abTestConfigService.receiveAbBackendOffers()
    }

    /**
     * backendUserData is null for local changes and non-null when the backend sends user data.
     */
    private fun updateAudienceState(backendUserData: UserData?) {
        if (isABLogicStopped) return
        val newUserPeopleCard =
            People(userService.userLevel.toLong(), 0L, peopleService.getParameters(true), null)
        val newUserProperties =
            AudienceLocalData(
                projectService.deviceResolution.screenInches,
                remoteConfigService.getUserProperties()?.country,
                projectService.deviceConstants.language,
                null,
                userService.userLevel
            )
        // Check marks are removed before the update so every experiment's audience is evaluated
        // again against the new data.
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(
            newUserProperties, newUserPeopleCard,
            backendUserData
        )
    }

    private fun prepareBackendCallBacks() {
        abTestConfigService.configUpdate = { config ->
            QueueManager.runIncoming {
                // isEmpty is true only when the server sends no experiments and none are stored
                // locally, which yields the Empty result rather than Success.
                val isTesting = config.abExperiments.any { it.isTesting }
                val isEmpty =
                    config.abExperiments.isEmpty() && !suitableExpService.hasLocalExperiments()
                configReceivedNotification(isEmpty)
                taskService.configTask.stopTask()
                val projectVersion = remoteConfigService.getAbTestsProjectVersion()
                // With a stored version equal to config.version and no testing experiment, nothing
                // is applied; a different version, any testing experiment or no stored version
                // applies both the config and its experiments.
                projectVersion?.let {
                    if (it != config.version || isTesting) {
                        remoteConfigService.applyRemoteConfig(config)
                        remoteConfigService.applyExperiments(config.abExperiments)
                    }
                } ?: run {
                    remoteConfigService.applyRemoteConfig(config)
                    remoteConfigService.applyExperiments(config.abExperiments)
                }
                // State is recreated and the audience refreshed even when nothing was applied;
                // searching only runs when no marker is stored.
                remoteConfigService.createExperimentState()
                updateAudienceState(null)
                val involvedMarker = involvedExpService.tryLoadExperimentMarker()
                if (involvedMarker == null)
                    searchSuitableExperiment(null)
            }
        }
        // Runs on the calling thread rather than through QueueManager. A missing firstVersion is
        // filled with the current app version before the audience is evaluated.
        abTestConfigService.onBackendUserDataUpdate = { userData ->
            if (userData.firstVersion == null) {
                userData.firstVersion = projectService.appData.appVersion
            }
            updateAudienceState(userData)
            val involvedMarker = involvedExpService.tryLoadExperimentMarker()
            if (involvedMarker == null) searchSuitableExperiment(null)
        }
    }

    /**
     * Stays silent while a marker is stored, since the listener was already told about that
     * experiment.
     */
    private fun configReceivedNotification(isExperimentsEmpty: Boolean) {
        val involvedMarker = involvedExpService.tryLoadExperimentMarker()
        if (involvedMarker != null) return
        if (checkConfigTaskValid()) {
            taskService.configTask.stopTask()
            val res = if (isExperimentsEmpty) {
                DTDRemoteConfigReceiveResult.Empty
            } else {
                DTDRemoteConfigReceiveResult.Success
            }
            remoteConfigListener?.onReceived(res)
        }
    }

    /**
     * With holdUpTime 0.0 this returns true whatever isTimeoutValid is; with holdUpTime 5.0 it
     * returns isTimeoutValid.
     */
    private fun checkConfigTaskValid(): Boolean {
        if (!taskService.configTask.isTimeoutValid && taskService.configTask.holdUpTime != 0.0) return false

        return true
    }

    private fun offerCallBacks() {
        abTestConfigService.offerUpdate = { involvedExp, suitableExp ->
            QueueManager.runIncoming {
                // An empty involved list is a refusal: the suitable ids go through markAsRefused
                // on the remote-config service rather than markAsProcessed.
                if (involvedExp.isEmpty()) {
                    val error =
                        Exception("[A/B-Test Module] Server refused to conduct the experiment")
                    remoteConfigListener?.onChanged(
                        DTDRemoteConfigChangeResult.Failure,
                        error
                    )
                    taskService.activationTask.stopTask()
                    remoteConfigService.markAsRefused(suitableExp.getSuitableExperiments())
                    restartSearchExperiment()
                    Logger.error("[A/B-Test Module] Suitable experiments [${suitableExp.getSuitableExperiments()}] marked as refused")
                    return@runIncoming
                }
                // Only the first involved experiment is used. Accepting caches the marker and
                // applies its parameters, but the experiment becomes active only when
                // tryStartInvolvedExperiment is called.
                if (taskService.activationTask.isTimeoutValid) {
                    involvedExp.firstOrNull()?.let { exp ->
                        val experimentMarker = ExperimentMarker(exp.id, exp.group)
                        Logger.info("[A/B-Test Module] Offer accept experiment id:[${exp.id}] group:[${exp.group}]")
                        involvedExpService.cacheExperimentMarker(experimentMarker)
                        tryIntersectionParameters(experimentMarker)
                    }
                } else {
                    // A late offer in the background is ignored; stopActivity has already handled
                    // the timed-out offer when the app left the foreground.
                    if (isApplicationForeground) {
                        val error = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.activationTask.holdUpTime} seconds")
                        remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
                        suitableExpService.markAsProcessed(suitableExp.getSuitableExperiments())
                        Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.getSuitableExperiments()}] marked as refused")
                        restartSearchExperiment()
                    }
                }
            }
        }
        // No suitable ids means no offer is pending. While the activation timer is valid the
        // request is simply sent again, so retries repeat until a response or the timeout.
        abTestConfigService.offerNoConnection = {
            QueueManager.runIncoming {
                val suitableIds = suitableExpService.getSuitableExperiments()
                if (suitableIds.isEmpty()) return@runIncoming
                if (taskService.activationTask.isTimeoutValid) {
                    abTestConfigService.receiveAbBackendOffers()
                    return@runIncoming
                }

                if (isApplicationForeground) {
                    val error = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.activationTask.holdUpTime} seconds")
                    remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, error)
                    suitableExpService.markAsProcessed(suitableIds)
                    Logger.info("[A/B-Test Module] Suitable experiments [$suitableIds] marked as refused")
                    restartSearchExperiment()
                }
            }
        }
        // Runs without QueueManager and acts only when no marker is stored, so an accepted
        // experiment is not disturbed by this failure.
        abTestConfigService.offerUserChanged = { exception ->
            if (involvedExpService.tryLoadExperimentMarker() == null) {
                Logger.error("", exception)
                remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
                restartSearchExperiment()
            }
        }
    }

    /**
     * Level and people-card changes both re-evaluate the audience and search again; deleted user
     * ids have their stored experiment state removed.
     */
    private fun servicesCallBacks() {
        userService.levelIsChanged = {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        userService.usersIdsForDelete = { ids ->
            remoteConfigService.deleteInactiveExperimentsState(ids)
        }
        peopleService.peopleCardIsChanged = {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        userService.userIsChanged = { prevUser ->
            if (remoteConfigListener != null) {
                // A user switch is handled only when the project counts users.
                if (projectService.isUserCounting && remoteConfigListener != null) {
                    changeUser(prevUser)
                }
            }
        }

    }


    /**
     * Wires every callback this class reacts to; configUpdate, which handles the config requested
     * by startAbTestLogic, is set here.
     */
    override fun prepareCallbacks() {
        userService.turnOnIdsRequest()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    override fun startAbTestLogic() {
        configActualization()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker == null) {
            startSearchExperiment()
        } else {
            val key = marker.idKey
            // A stored testing experiment that should not be cached is refused and cleared at
            // start, and a fresh search follows.
            if (involvedExpService.isExperimentTesting(key)
                && !involvedExpService.isNeedCacheTestingExperiment
            ) {
                remoteConfigService.markAsRefused(listOf(key))
                involvedExpService.clearExperimentMarker()
                startSearchExperiment()
                return
            }

            tryActivateExperiment(marker)
        }
    }

    /**
     * Starts an accepted experiment. It needs a cached marker and an experiment that is not
     * already active. The marker is then attached to outgoing events, searching ends with the
     * provider removed, and reports resume.
     */
    override fun tryStartInvolvedExperiment() {
        if (involvedExpService.getCacheExperimentMarker() == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }
        if (involvedExpService.isActiveExperimentStarted) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }
        taskService.activationTask.stopTask()
        involvedExpService.startActiveExperiment()
        involvedExpService.activateExperimentMarker()
        val marker = involvedExpService.tryLoadExperimentMarker()
        eventController.setExperimentMarker(marker)
        eventController.setEventProvider(null)
        startReportSending()
    }

    override fun getConfig(): Map<String, Any> {
        return userConfigService.getUserConfig()
    }

    /**
     * A stored marker takes priority over pending suitable experiments; both paths mark ids
     * processed and restart searching.
     */
    override fun resetConfig() {
        val involvedMarker = involvedExpService.tryLoadExperimentMarker()
        val suitableIds = suitableExpService.getSuitableExperiments()
        if (involvedMarker != null) {
            stopAndRestart(listOf(involvedMarker.idKey))
            Logger.warning("[A/B-Test Module] Involved experiment [${involvedMarker.idKey}] canceled!")
            return
        }
        if (suitableIds.isNotEmpty()) {
            stopAndRestart(suitableIds)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableIds] canceled!")
            return
        }
        //значит ничего не произошло
        Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
    }

    /**
     * The provider is reinstalled only when no marked experiment exists and none is set, so
     * returning to the foreground never stacks a second search hook.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (involvedExpService.isMarkedExperimentFound) {
            return
        }
        if (eventController.getEventProvider() != null) {
            return
        }
        eventController.setEventProvider { event ->
            searchSuitableExperiment(event)
        }
    }

    /**
     * A pending offer is abandoned when the app leaves the foreground. Failure is reported only
     * when no marker has been cached yet, meaning the offer was never accepted. The provider is
     * always removed while in the background.
     */
    override fun stopActivity() {
        isApplicationForeground = false
        if (taskService.activationTask.isTimeoutValid) {
            taskService.activationTask.stopTask()
            startReportSending()
            userConfigService.clearRemoteConfigParameters()
            suitableExpService.markAsProcessed(suitableExpService.getSuitableExperiments())
            if (involvedExpService.getCacheExperimentMarker() == null) {
                remoteConfigListener?.onChanged(
                    DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            involvedExpService.clearExperimentMarker()
        }

        eventController.setEventProvider(null)
    }
}
