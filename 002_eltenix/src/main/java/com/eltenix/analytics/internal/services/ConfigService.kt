/*
 * Fetches four kinds of server data and sends each answer to a settable callback, picked by a
 * `when` on the answer's class. All state-manager reads happen before the hop to the config queue,
 * so each request keeps the project and user that were active when it was made. Identifier answers
 * also write the new ids into the state manager and mark them valid before any listener hears of
 * them. A null callback simply drops its answer. Answers of an unexpected type are only logged.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.BackendUserCard
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.IBackend
import com.eltenix.analytics.internal.backend.repository.AbTestOfferData
import com.eltenix.analytics.internal.backend.repository.BackendUserDataErrorWithResponse
import com.eltenix.analytics.internal.backend.repository.BackendUserDataRetry
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.RemoteOfferNoConnection
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.UserIdentifications
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * Asks the backend for the analytics config, the user's backend ids and data, the A/B test config
 * and offers. The request data is read on the calling (incoming) queue, the request runs on the
 * config queue, and the answer is handed back on the incoming queue through the callbacks.
 */
internal class ConfigService(
    private val stateManager: IStateManager,
    private val abTestManager: IAbTestManager,
    private val backend: IBackend
) : IAnalyticsConfigService, IAbTestConfigService {

    /**
     * Invoked on the incoming queue with each received ConfigEntry; if it is still null then, the
     * config is logged as received and nothing else happens.
     */
    override var onSdkConfigUpdate: ((ConfigEntry) -> Unit)? = null
    /**
     * Gets the eltenixId only after the state manager already holds the new identifiers and marks
     * them valid, so a listener can read them back.
     */
    override var onIdentifiersUpdate: ((Long?) -> Unit)? = null
    override var onBackendUserDataUpdate: ((UserData) -> Unit)? = null

    /**
     * configUpdate and configUpdateNoConnection answer receiveABConfig, the offer callbacks answer
     * receiveAbBackendOffers; a backend answer of any other type reaches none of them and is only
     * logged.
     */
    override var configUpdate: ((abTestConfig: RemoteConfig) -> Unit)? = null
    override var configUpdateNoConnection: (() -> Unit)? = null
    override var offerUpdate: ((experiments: List<InvolvedExperiment>, offers: SuitableExperiments) -> Unit)? = null
    override var offerNoConnection: (() -> Unit)? = null
    /**
     * Receives a new Exception instead of the offer when the active user's idKey differs from the
     * one the request was made for; offerUpdate is then not called.
     */
    override var offerUserChanged: ((error: Exception) -> Unit)? = null

    override fun receiveAnalyticsConfig() {
        // Captured here on the caller's queue, so the request keeps these values even if the
        // active user changes before the config queue runs it.
        val appKey = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(stateManager.getActiveUser())
        val versions = stateManager.version
        QueueManager.runConfigQueue {
            // Only a ConfigEntry counts as success; any other answer is logged as a warning and no
            // callback runs.
            when (val config = backend.requestConfig(appKey, identifiers, versions)) {
                is ConfigEntry -> {
                    Logger.info("The SDK configuration has been received")
                    QueueManager.runIncoming { onSdkConfigUpdate?.invoke(config) }
                }
                else -> Logger.warning("The SDK configuration was not received", null)
            }
        }
    }

    /**
     * A "retry after" answer is waited out (ms) on the config queue and asked again with the next
     * attempt number.
     */
    override fun receiveUserBackendIds() {
        val appKey = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(stateManager.getActiveUser())
        QueueManager.runConfigQueue {
            // The attempt starts at 1 and grows by one per retry answer, with no upper bound, so
            // the loop ends only on a non-retry answer.
            var attempt = 1L
            while (true) {
                when (val answer = backend.requestBackendUserData(appKey, attempt, identifiers)) {
                    is BackendUserDataRetry -> {
                        Logger.debug("The identification is asked again after ${answer.retryAfter} ms")
                        // This blocks the thread running the config queue for retryAfter ms; for
                        // example, a retryAfter of 2000 holds it two seconds before attempt 2 is
                        // sent.
                        Thread.sleep(answer.retryAfter)
                        attempt++
                        continue
                    }
                    is SummaryBackendData -> QueueManager.runIncoming {
                        // Identifiers are applied before the user data is passed on, so the data
                        // callback already finds the new ids stored.
                        applyUserIdentifications(answer.userIdentifications)
                        onBackendUserDataUpdate?.invoke(answer.userData)
                    }
                    is UserIdentifications -> QueueManager.runIncoming { applyUserIdentifications(answer) }
                    is UserData -> QueueManager.runIncoming { onBackendUserDataUpdate?.invoke(answer) }
                    is BackendUserDataErrorWithResponse ->
                        Logger.error("The identification has failed: ${answer.response} ${answer.message ?: ""}")
                    else -> Logger.warning("The user identifiers were not received", null)
                }
                // Every non-retry answer leaves the loop here; the continue above is the only way
                // back to another request.
                break
            }
        }
    }

    /**
     * Runs on the incoming queue for both a summary answer and a bare identification answer. It
     * stores the three backend ids, marks them valid, then notifies with eltenixId.
     */
    private fun applyUserIdentifications(ids: UserIdentifications) {
        Logger.info("The user identifiers have been received:\n$ids")
        stateManager.updateDeviceIdentifiers(ids.eltenixId, ids.crossPlatformEltenixId, ids.eltenixIdTimestamp)
        stateManager.changeValidStateOfDeviceIdentifiers(true)
        onIdentifiersUpdate?.invoke(ids.eltenixId)
    }

    /**
     * Only flips the validity flag; this method leaves the stored ids unchanged until a later
     * receiveUserBackendIds answer replaces them.
     */
    override fun invalidateUserBackendIds() {
        stateManager.changeValidStateOfDeviceIdentifiers(false)
    }

    override fun receiveABConfig() {
        val appKey = stateManager.activeProject.applicationKey
        val identifiers = stateManager.getIdentifiers(stateManager.getActiveUser())
        val versions = stateManager.version
        val constants = stateManager.deviceConstants
        // The card sent with the A/B config request combines the device language and version key
        // with the A/B manager's current user level, all read before the hop.
        val userCard = BackendUserCard(constants.language, abTestManager.currentUserLevel, constants.deviceVersionKey)
        QueueManager.runConfigQueue {
            when (val config = backend.requestAbTestConfig(appKey, identifiers, versions, userCard)) {
                is RemoteConfig -> QueueManager.runIncoming { configUpdate?.invoke(config) }
                is RemoteConfigNoConnection -> QueueManager.runIncoming { configUpdateNoConnection?.invoke() }
                else -> Logger.error("[A/B-Test Module] The remote config was not received")
            }
        }
    }

    /**
     * The answer is dropped with offerUserChanged when the active user changed while it was asked.
     */
    override fun receiveAbBackendOffers() {
        val appKey = stateManager.activeProject.applicationKey
        val user = stateManager.getActiveUser()
        val identifiers = stateManager.getIdentifiers(user)
        // toMutableList copies the manager's list, so later changes to it alter neither what is
        // sent nor what offerUpdate receives.
        val suitable = SuitableExperiments(abTestManager.getSuitableExperiments().toMutableList())
        QueueManager.runConfigQueue {
            val offer = backend.requestAbTestOffer(appKey, identifiers, suitable)
            QueueManager.runIncoming {
                // The check compares the idKey at request time with the active user on return; for
                // example, a request made for idKey 5 whose answer arrives after a switch to 7 is
                // discarded.
                if (stateManager.getActiveUser().idKey != user.idKey) {
                    offerUserChanged?.invoke(Exception("[A/B-Test Module] The user has changed while the offer was requested"))
                    return@runIncoming
                }
                when (offer) {
                    is AbTestOfferData -> offerUpdate?.invoke(offer.experiments, suitable)
                    is RemoteOfferNoConnection -> offerNoConnection?.invoke()
                    else -> Logger.error("[A/B-Test Module] The offer was not received")
                }
            }
        }
    }
}
