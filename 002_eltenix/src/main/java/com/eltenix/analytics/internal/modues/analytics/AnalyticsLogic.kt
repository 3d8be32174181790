/*
 * Runs an analytics SDK's lifecycle and event recording by routing each public call into services
 * taken from a factory. Public methods check tracking availability, the current session id and the
 * active user. They then build domain events, hand them to the events service and often flush them
 * through the report service. prepareCallBacks wires timers, config updates, report sends and the
 * people card back into this class, and several of those callbacks post their work onto the
 * incoming queue. tryStartSDK runs the start sequence only while tracking is available, and the
 * started flag decides how re-enabling tracking proceeds.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdImpression
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.CurrentBalance
import com.eltenix.analytics.internal.domain.events.DeviceInfo
import com.eltenix.analytics.internal.domain.events.LevelUp
import com.eltenix.analytics.internal.domain.events.Referral
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.correncyPayment.VirtualCurrencyPayment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionParameter
import com.eltenix.analytics.internal.domain.events.session.SessionStart
import com.eltenix.analytics.internal.domain.events.session.UserEngagement
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialConnect
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialPost
import com.eltenix.analytics.internal.domain.events.tutorial.Tutorial
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.utils.IService
import com.eltenix.analytics.internal.utils.Service
import com.eltenix.analytics.internal.validator.Validator
import kotlin.math.ceil

/**
 * Holds only the started flag and a session service of its own. Events, resources and users live
 * in the services read from servicesFactory, and those references are captured once, when the
 * object is built.
 */
internal class AnalyticsLogic(internal val servicesFactory: IServicesFactory, private val context: Context) :
    IAnalyticLogic {

    /**
     * The setter forwards the same handler to analyticsConfigService, so identifier updates from
     * the config service reach this listener. forceUpdate also invokes it directly with the
     * locally stored id.
     */
    override var onBackendIdentifiersUpdate: ((Long?) -> Unit)? = null
        set(value) {
            field = value
            analyticsConfigService.onIdentifiersUpdate = value
        }

    /**
     * Set by the observer, which passes it on to its user counting listener.
     */
    override var userCounting: ((Boolean) -> Unit)? = null

    /**
     * Each service reference is read from the factory once, during construction.
     */
    internal val projectService: IProjectService = servicesFactory.projectService
    private val userService: IUserService = servicesFactory.userService
    internal val activityService: IActivityService = servicesFactory.activityService
    private val analyticsConfigService: IAnalyticsConfigService = servicesFactory.analyticsConfigService
    private val currencyAccrualService: ICurrencyAccrualService = servicesFactory.currencyAccrualService
    internal val eventsService: IEventsService = servicesFactory.eventsService
    internal val reportService: IReportService = servicesFactory.reportService
    private val levelResourceService: ILevelResourceService = servicesFactory.levelResourceService
    internal val timerService: ITimerService = servicesFactory.timerService
    internal val peopleService: IPeopleService = servicesFactory.peopleService
    internal val subscriptionService: ISubscriptionService = servicesFactory.subscriptionService

    /**
     * Built from the application context. It is started on every startActivity call and stopped in
     * stopActivity.
     */
    private var sessionService: IService = Service(context.applicationContext)
    /**
     * Set to true only at the end of a completed startSDK. setTrackingAvailability(true) reads it
     * to choose between a full start and a resumed activity.
     */
    private var started: Boolean = false

    /**
     * Timer ticks wrap their work in QueueManager.runIncoming, so the work runs through the
     * incoming queue rather than in the timer callback. sendAlive does its own queuing.
     */
    private fun prepareTimersCallback() {
        timerService.onAliveTimerTick = ::sendAlive

        // Emits the pending currency accrual for the active session. addCurrencyAccrual does
        // nothing without a session.
        timerService.onCurrencyAccrualTimerTick = {
            QueueManager.runIncoming {
                Logger.debug("Currency accrual timer tick")
                addCurrencyAccrual()
            }
        }

        // Refreshes the people event with false and then flushes the buffer, so the refreshed card
        // is included in the send.
        timerService.onRequestTimerTick = {
            QueueManager.runIncoming {
                peopleService.generatePeopleEvent(false)
                reportService.sendBufferedEvents()
            }
        }

        timerService.onActivityTimerTick = {
            QueueManager.runIncoming {
                servicesFactory.activityService.updateLastBackgroundTime()
            }
        }

        // Flushes directly when the events service reports a full stack; unlike the timer ticks,
        // this is not queued.
        eventsService.onFullStackAction = {
            Logger.debug("There are enough events for dispatching")
            reportService.sendBufferedEvents()
        }
    }

    /**
     * The history-reset check runs before applyConfig, so its answer is taken before the project
     * service applies the new config. The reset mark is cleared only after any user purge, and
     * timers are reset last.
     */
    private fun prepareConfigCallback() {
        analyticsConfigService.onSdkConfigUpdate = { config ->
            QueueManager.runIncoming {
                val historyNeedReset = subscriptionService.isHistoryNeedReset(config)

                projectService.applyConfig(config)

                if (projectService.checkIfNeedRemoveUsersData()) {
                    removeInactiveUsers()
                }
                if (historyNeedReset) {
                    subscriptionService.resetHistoryMark()
                }

                timerService.resetTimers()
            }
        }
    }

    /**
     * After each report send, while tracking is on and the activity is active, the request and
     * alive timers restart. Their next tick then counts from the latest send.
     */
    private fun prepareReportSendCallback() {
        reportService.onReportSendAction = {
            QueueManager.runIncoming {
                if (projectService.trackingAvailable && activityService.isActive) {
                    timerService.resetRequestTimer()
                    timerService.resetAliveTimer()
                }
            }
        }
    }

    /**
     * A cleared card triggers this class's sendBufferedEvents, which generates a people event with
     * false and flushes. Filled custom params generate one with true and flush.
     */
    private fun preparePeopleCardCallback() {
        peopleService.onClearedCard = { sendBufferedEvents() }

        peopleService.onFilledCustomParams = {
            peopleService.generatePeopleEvent(true)
            reportService.sendBufferedEvents()
        }
    }

    /**
     * Returns early when an activity is already active, because startActivity runs inside this
     * sequence. Saved accruals from earlier sessions are queued first, then device info, the
     * session start, the referrer and a people event, all flushed together. The validator update
     * and the config request follow, and backend identifiers are resolved last.
     */
    private fun startSDK() {
        if (started) Logger.error("The SDK is already running!")

        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        addSavedCurrencyAccrualResources()
        sendDeviceInfo()
        startActivity()
        sendReferrer()
        peopleService.generatePeopleEvent(true)
        reportService.sendBufferedEvents()

        projectService.updateValidator()

        analyticsConfigService.receiveAnalyticsConfig()
        // Stored ids are reused through forceUpdate only when they exist, need no reset and a
        // request is not always required. Otherwise they are requested from the backend.
        if ((userService.hasElteNixIds() && !userService.needResetElteNixIds()) && !userService.alwaysNeedRequest()) {
            forceUpdate()
        } else {
            analyticsConfigService.receiveUserBackendIds()
        }
        // This is reached only on the full path, so the early return for an active activity leaves
        // started false.
        started = true
    }

    /**
     * When the advertising id is not the AdvertisingId variant, the event carries limited ad
     * tracking as true and no ad id.
     */
    private fun sendDeviceInfo() {
        if (!Validator.isExcluded("di", null)) {
            val constants = projectService.deviceConstants
            val resolution = projectService.deviceResolution
            val advertisingId = projectService.advertisingId
            val deviceIdentifiers = projectService.deviceIdentifiers
            var limitedAdTracking = true
            var googleAdId: String? = null
            if (advertisingId is AdvertisingIdResult.AdvertisingId) {
                limitedAdTracking = advertisingId.isLimitAdTrackingEnabled
                googleAdId = advertisingId.token
            }

            val deviceInfoEvent = DeviceInfo(
                constants.deviceVersionKey,
                constants.osKey,
                resolution.screenDPI,
                resolution.screenResolution,
                resolution.screenInches,
                constants.manufacturer,
                constants.model,
                constants.timezoneOffset,
                if (constants.isRooted) 1 else 0,
                limitedAdTracking,
                constants.userAgent,
                null,
                googleAdId,
                deviceIdentifiers.uuid,
                null,
                constants.deviceType
            )
            // The Android id and instance id are attached only when the device owner is not Other.
            if (projectService.deviceOwner != DTDPlatformOwner.Other) {
                deviceInfoEvent.androidId = constants.androidId
                deviceInfoEvent.instanceId = constants.odin
            }
            eventsService.addEvent(deviceInfoEvent)
        }
    }

    /**
     * Skipped when excluded by the validator, already sent, or without a session. The event, flush
     * and sent flag happen inside the getReferrerData callback, so until that callback fires the
     * flag stays false and a later start tries again.
     */
    private fun sendReferrer() {
        if (!Validator.isExcluded("rf", null)) {
            if (projectService.isRefererSent) return

            val sessionId = activityService.sessionId ?: return

            with (projectService) {
                getReferrerData { data ->
                    val referral = Referral(
                        sessionId = sessionId,
                        encryptedSource = data,
                    )
                    eventsService.addEvent(referral)
                    reportService.sendBufferedEvents()
                    isRefererSent = true
                }
            }
        }
    }

    /**
     * Builds an event for the active user, and only when the service holds an accrual and a
     * session exists.
     */
    internal fun addCurrencyAccrual() {
        val sessionId = activityService.sessionId ?: return
        if (currencyAccrualService.isContainsCurrencyAccrual()) {
            prepareCurrencyAccrualEvent(sessionId, userService.userLevel)
        }
    }

    /**
     * Users are ordered by session id ascending, with null placed last through Long.MAX_VALUE and
     * then skipped. Example: session ids 30, null and 10 are processed as 10 and 30. Each event
     * carries the stored creation time as its timestamp.
     */
    private fun addSavedCurrencyAccrualResources() {
        val sortedUsers = userService.getAllUsers().sortedBy { it.sessionId ?: Long.MAX_VALUE }
        for (user in sortedUsers) {
            val sessionId = user.sessionId ?: continue
            val time = currencyAccrualService.getLastCreatedTime(user)
            if (time != null) {
                prepareCurrencyAccrualEvent(
                    sessionId = sessionId,
                    currentLevel = user.level,
                    correctionTimestamp = time,
                    user = user
                )
            }
        }
    }

    /**
     * With a user, the event is filed under that user and that user's resources are removed.
     * Without one, the active user is used. The removal after adding keeps the same resources from
     * being reported twice.
     */
    private fun prepareCurrencyAccrualEvent(
        sessionId: Long,
        currentLevel: Int,
        correctionTimestamp: Long? = null,
        user: User? = null
    ) {
        val numberOfCurrencies = projectService.numberOfCurrencies
        val earned = currencyAccrualService.getEarnedResources(numberOfCurrencies, user)
        val bought = currencyAccrualService.getBoughtResources(numberOfCurrencies, user)
        val currencyAccrualEvent = CurrencyAccrual(currentLevel, bought, earned, sessionId)
        // When given, the correction time overrides the event's own timestamp.
        correctionTimestamp?.let {
            currencyAccrualEvent.timestamp = it
        }
        if (user != null) {
            eventsService.addEvent(currencyAccrualEvent, user)
            currencyAccrualService.removeResources(user)
        } else {
            eventsService.addEvent(currencyAccrualEvent)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    internal fun removeInactiveUsers() {
        val inactiveUsers = userService.getInactiveUsers()
        removeUser(inactiveUsers)
    }

    /**
     * An empty list returns before logging. Otherwise the same list is handed to six services in
     * turn, so each drops its data for those users.
     */
    private fun removeUser(removeUsers: List<User>) {
        if (removeUsers.isEmpty()) {
            return
        }

        // Users without an id are logged as empty strings.
        Logger.debug("Remove inactive users " + removeUsers.map { it.userId ?: "" }, null)

        userService.removeInactiveUsersData(removeUsers)
        eventsService.removeInactiveUsers(removeUsers)
        currencyAccrualService.removeInactiveUsers(removeUsers)
        levelResourceService.removeInactiveUsers(removeUsers)
        reportService.removeInactiveUsers(removeUsers)
        peopleService.removeInactiveUsers(removeUsers)
    }

    /**
     * Queued on the incoming queue and sent with sendFlashEvent rather than buffered. Nothing is
     * sent without a session or when the validator excludes this code.
     */
    private fun sendAlive() {
        QueueManager.runIncoming {
            if (!Validator.isExcluded("al", null)) {
                val sessionId = activityService.sessionId ?: return@runIncoming

                reportService.sendFlashEvent(Alive(sessionId))
            }
        }
    }

    /**
     * Clears buffered events, pending reports, level resources and currency resources. Both paths
     * that disable tracking use it.
     */
    private fun removeEventsAndResources() {
        eventsService.removeAllEvents()
        reportService.removeAllReports()
        levelResourceService.removeAllResources()
        currencyAccrualService.removeAllResources()
    }

    /**
     * Wiring order does not matter here, since each helper assigns separate callbacks. Timers,
     * config updates, report sends and the people card stay unconnected until this runs.
     */
    override fun prepareCallBacks() {
        prepareTimersCallback()
        prepareConfigCallback()
        prepareReportSendCallback()
        preparePeopleCardCallback()
    }

    /**
     * Does nothing when no handler is set or the stored device identifiers are not valid.
     */
    override fun forceUpdate() {
        val deviceIdentifiers = projectService.deviceIdentifiers
        onBackendIdentifiersUpdate?.let {
            if (deviceIdentifiers.isValid) {
                it.invoke(deviceIdentifiers.eltenixId)
            }
        }
    }

    /**
     * At most one branch runs, because they test opposite statuses. Enabling from disabled only
     * sets the flag and queues TrackingStatus(true) and does not start the SDK. Disabling clears
     * data, stops timers, clears the flag and invalidates backend ids.
     */
    override fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration) {
        val trackingAvailability = validConfiguration.trackingAvailability
        if (!projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Enable) {
            projectService.trackingAvailable = true
            eventsService.addEvent(TrackingStatus(true))
        }
        if (projectService.trackingAvailable && trackingAvailability == DTDTrackingStatus.Disable) {
            removeEventsAndResources()
            timerService.stopTimers()
            projectService.trackingAvailable = false
            analyticsConfigService.invalidateUserBackendIds()
        }
        // A supplied level goes through setCurrentLevel after conversion with toInt, so a change
        // also flushes accrual for the old level.
        validConfiguration.currentLevel?.let {
            setCurrentLevel(it.toInt())
        }

    }

    /**
     * With tracking off, TrackingStatus(false) is sent with sendFlashEvent, bypassing the buffer,
     * and the start sequence is skipped.
     */
    override fun tryStartSDK() {
        if (projectService.trackingAvailable) {
            startSDK()
        } else {
            reportService.sendFlashEvent(TrackingStatus(false))
            Logger.info("SDK not active!\n\tTracking status is Disable!")
        }
    }

    /**
     * The session service starts even when the activity is already active or tracking is off,
     * because this is the first step.
     */
    override fun startActivity() {
        sessionService.startSessionService()
        if (activityService.isActive) return
        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")

            // SessionStart is added and flushed only when activityService.startActivity reports
            // success, and it passes the session id for both of its first two arguments. Timers
            // start whenever tracking is on and no activity was active.
            if (activityService.startActivity()) {
                activityService.sessionId?.let {
                    eventsService.addEvent(SessionStart(it, it, userService.userLevel, userService.getInProgressData()))
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else {
            Logger.info("SDK not active!\n\t Tracking status is Disable!")
        }
    }

    /**
     * Accrual and a people event are generated while the session is still active, because
     * addCurrencyAccrual returns without a session id.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")

            addCurrencyAccrual()
            peopleService.generatePeopleEvent(false)

            // The session id is read before stopping, so the engagement event refers to the
            // session that is ending.
            val sessionId = activityService.sessionId
            val sessionDuration = activityService.stopActivity()

            if (sessionId != null && sessionDuration != null)
                // A zero-length session produces no engagement event, but the buffer is still
                // flushed and timers and the session service still stop.
                if (sessionDuration > 0) {
                    eventsService.addEvent(
                        UserEngagement(
                            sessionId,
                            userService.userLevel,
                            sessionDuration,
                            userService.getInProgressData()
                        )
                    )
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            sessionService.stopSessionService()
        }
    }


    /**
     * Each getter calls its handler synchronously with the current value.
     */
    override fun getDeviceId(completionHandler: ((String) -> Unit)) {
        val identifier = projectService.deviceIdentifiers.deviceIdentifier
        completionHandler(identifier)
    }

    override fun getSDKVersion(completionHandler: ((String) -> Unit)) {
        completionHandler(projectService.sdkVersion)
    }

    /**
     * An empty string is passed when there is no active user.
     */
    override fun getUserId(completionHandler: ((String) -> Unit)) {
        userService.activeUserId?.let {
            completionHandler(it)
        } ?: completionHandler("")
    }

    override fun getCurrentLevel(completionHandler: ((Int) -> Unit)) {
        completionHandler(userService.userLevel)
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.obfuscatedAccountId)
    }

    override fun getTrackingAvailability(completionHandler: ((Boolean) -> Unit)) {
        completionHandler(projectService.trackingAvailable)
    }

    /**
     * Returns without change when there is no active user, the id is unchanged, the id equals the
     * device id, or a default user is given an empty id. For a non-default user with user counting
     * on, the old session is closed and a new one is opened for the new user. Otherwise the user
     * is only switched.
     */
    override fun setUserId(newUserId: String) {
        val userId = userService.activeUserId ?: return

        val logWarning = { message: String ->
            Logger.warning(message, null)
        }

        if (userId == newUserId) {
            logWarning("The current userId is equal to the new userId [$newUserId]!")
            return
        }

        if (newUserId == projectService.deviceIdentifiers.deviceIdentifier) {
            logWarning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible")
            return
        }

        if (userService.isDefaultUser && newUserId.isEmpty()) {
            logWarning("The current user is already a default user")
            return
        }
        // The balance-sent mark is reset while the old user is still active.
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            userService.changeCurBalanceSentMark(false)
        }
        if (!userService.isDefaultUser && projectService.isUserCounting) {
            addCurrencyAccrual()
            stopActivity()
            userService.activateUser(newUserId)
            userService.clearLocation(true)
            sendDeviceInfo()
            startActivity()
            reportService.sendBufferedEvents()
        } else {
            userService.activateUser(newUserId)
        }
        val change =
            "The userId [$userId] changed to [${userService.activeUserId ?: ""}]!"
        Logger.info(change, null)
        if (userService.isDefaultUser) {
            Logger.debug("Default user activated!")
        }
        // Backend ids are requested when the now-active user has none and tracking is on, or when
        // a request is always required.
        if ((!userService.hasElteNixIds() && projectService.trackingAvailable) || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }
    }

    /**
     * Rejected when fromUserId is unknown, when toUserId equals the device id, or when both ids
     * are equal. An existing user with toUserId is deleted before the rename. Example: replacing A
     * with B while B is active activates A first, removes B with all its data, then renames A to
     * B.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val users = userService.getAllUsers()

        val fromUser = users.find { it.userId == fromUserId }
        if (fromUser == null) {
            val msg = "The userId: [$fromUserId] not found!\n\tReplace not possible!"

            Logger.warning(msg, null)
            return
        }
        val deviceId = projectService.deviceIdentifiers.deviceIdentifier

        if (toUserId == deviceId) {
            val msg = "The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!"

            Logger.warning(msg, null)
            return
        }
        if (fromUserId == toUserId) {
            val msg = "The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!"

            Logger.warning(msg, null)
            return
        }

        val activeUserId = userService.activeUserId
        val toUser = users.find { it.userId == toUserId }
        if (toUser != null) {
            if (activeUserId == toUserId) {
                userService.activateUser(fromUserId)
            }
            removeUser(listOf(toUser))
        }
        userService.replaceUserId(fromUser, toUserId)

        if ((!userService.hasElteNixIds() && projectService.trackingAvailable) || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }
        // The location is cleared only when the active id differs from the one captured before the
        // replacement, for example when the active user itself was renamed.
        if (!userService.isDefaultUser && projectService.isUserCounting && (activeUserId != userService.activeUserId)) {
            userService.clearLocation(true)
        }
        // Device info and a flush follow every successful replacement, whether or not the active
        // user changed.
        sendDeviceInfo()
        sendBufferedEvents()

        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    /**
     * On a real change, pending accrual is emitted and flushed before the new level is stored, so
     * it is filed under the old level. Level resources are then dropped and aggregation is turned
     * off. The same level only stores and logs.
     */
    override fun setCurrentLevel(currentLevel: Int) {
        val userId = userService.activeUserId
        if (currentLevel != userService.userLevel) {
            addCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.userLevel = currentLevel
        Logger.info("Set level [$currentLevel] for user [${userId ?: ""}]")
    }

    /**
     * With an unchanged value, this only logs, plus requeues TrackingStatus(true) when enabling.
     * Enabling resumes the activity and re-requests config and ids if started, or runs startSDK
     * otherwise.
     */
    override fun setTrackingAvailability(value: Boolean) {
        if (projectService.trackingAvailable == value) {
            Logger.info("Tracking status is already ${if (value) "Enable" else "Disable"}")
            if (value) {
                eventsService.addEvent(TrackingStatus(true))
            }
        } else {
            if (value) {
                projectService.trackingAvailable = value
                eventsService.addEvent(TrackingStatus(true))
                if (started) {
                    reportService.sendBufferedEvents()
                    startActivity()
                    analyticsConfigService.receiveAnalyticsConfig()
                    analyticsConfigService.receiveUserBackendIds()
                } else {
                    startSDK()
                }
            } else {
                // Data is cleared before stopActivity, so only the events that stopActivity adds
                // are flushed together with TrackingStatus(false). The flag is cleared last, so
                // stopActivity and the flush still run with tracking on.
                removeEventsAndResources()
                stopActivity()
                eventsService.addEvent(TrackingStatus(false))
                sendBufferedEvents()
                projectService.trackingAvailable = value
                analyticsConfigService.invalidateUserBackendIds()
            }
        }
    }


    /**
     * Dropped silently without a session.
     */
    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        val sessionId = activityService.sessionId ?: return
        eventsService.addEvent(
            CustomEvent(
                userService.userLevel,
                sessionId,
                eventName,
                parameters,
                userService.getInProgressData()
            )
        )
    }

    /**
     * Recorded twice: once as a level resource used for level-up totals, and once as a currency
     * accrual resource used by accrual events. No session is required.
     */
    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        levelResourceService.addLevelResource(
            LevelResource(
                type = LevelResourceType.fromLong(accrualType.value),
                name = currencyName,
                amount = currencyAmount.toLong()
            )
        )
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualResource(
                amount = currencyAmount.toLong(),
                name = currencyName,
                type = getAccrualType(accrualType.value),
                source = source
            )
        )
    }

    /**
     * Each spent resource is also stored as a Spent level resource. The LinkedHashMap keeps the
     * input map's order, and toMap passes a copy to the event. Dropped without a session.
     */
    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        val sessionId = activityService.sessionId ?: return
        val resMap = LinkedHashMap<String, Long>()

        for ((name, amount) in resources) {
            val amountLong = amount.toLong()
            levelResourceService.addLevelResource(
                LevelResource(
                    type = LevelResourceType.Spent,
                    name = name,
                    amount = amountLong
                )
            )
            resMap[name] = amountLong
        }

        eventsService.addEvent(
            VirtualCurrencyPayment(
                userService.userLevel,
                sessionId,
                purchaseAmount = purchaseAmount.toLong(),
                purchasePrice = resMap.toMap(),
                purchaseType = purchaseType,
                purchaseId = purchaseId,
                inProgress = userService.getInProgressData()
            )
        )
    }

    /**
     * Accrual is emitted first, under the old level. Without a session, the level is stored only
     * when tracking is off; otherwise the call is ignored.
     */
    override fun levelUp(level: Int, balances: Map<String, Long>) {
        val sessionId = activityService.sessionId
        if (sessionId != null) {
            addCurrencyAccrual()
            val levelUpEvent = LevelUp(
                level = level,
                sessionId = sessionId,
                balance = balances,
                inProgress = userService.getInProgressData()
            )

            val oldLevel = userService.userLevel

            // Resource totals are attached only when the level rises by exactly one
            if (level == oldLevel + 1) {
                val numberOfCurrencies = projectService.numberOfCurrencies
                with(levelUpEvent) {
                    spent = levelResourceService.getSpendResources(numberOfCurrencies)
                    earned = levelResourceService.getEarnedResources(numberOfCurrencies)
                    bought = levelResourceService.getBoughtResources(numberOfCurrencies)
                }
            }
            userService.resourceAggregation(true)
            userService.userLevel = level
            eventsService.addEvent(levelUpEvent)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()

            // Both resource stores are cleared for the active user after the event is queued, so
            // the next level starts from empty totals.
            levelResourceService.removeResourcesForActiveUser()
            currencyAccrualService.removeResourcesForActiveUser()
        } else if (!projectService.trackingAvailable) {
            userService.userLevel = level
        }
    }

    /**
     * Sent at most once while the active user's mark is set. setUserId resets that mark when
     * switching a non-default counted user.
     */
    override fun currentBalance(balances: Map<String, Long>) {
        val sessionId = activityService.sessionId ?: return

        if (userService.isBalanceSentForActiveUser()) {
            Logger.warning("The CurrentBalance event is already sent, in this game session", null)
            return
        }

        val level = userService.userLevel
        val currentBalanceEvent = CurrentBalance(balance = balances, sessionId = sessionId, level = level)
        eventsService.addEvent(currentBalanceEvent)
        userService.changeCurBalanceSentMark(true)
    }

    /**
     * Replaces any active location, and no event is produced until finishProgressionEvent is
     * called with the same name.
     */
    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        val location = Location(
            name = eventName,
            source = parameters.source,
            difficulty = parameters.difficulty
        )
        userService.activateLocation(location)
    }

    /**
     * Requires a started location whose name matches and an active session. The location is
     * cleared only after the event is sent, so a rejected call leaves it in place.
     */
    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val activeLocation = userService.getLocation()

        if (activeLocation == null) {
            Logger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events", null)
            return
        }

        if (activeLocation.name != eventName) {
            Logger.warning(
                "Progression event can't be finished!\n" +
                        "\tStarted progression event name is [${activeLocation.name}]\n" +
                        "\tCurrent event name is [$eventName]",
                null
            )
            return
        }

        val sessionId = activityService.sessionId ?: return

        val timestamp = System.currentTimeMillis()
        var duration = parameters.duration
        // Without an explicit duration, the time since the event start is used, in whole seconds
        if (duration <= 0) {
            // Example: a start at 10000 ms and a finish at 12300 ms give 2.3 s, which ceil rounds
            // up to 3. A finish in the same millisecond gives 0, which is sent as a null duration.
            duration = ceil((timestamp - activeLocation.timestamp).toDouble() / 1000).toInt()
        }

        val progressionParam = ProgressionParameter(
            success = parameters.successfulCompletion,
            duration = if (duration == 0 ) null else duration,
            difficulty = activeLocation.difficulty,
            source = activeLocation.source
        )

        eventsService.addEvent(
            ProgressionEvent(
                parameters = progressionParam,
                sessionId = sessionId,
                level = userService.userLevel,
                name = eventName,
                spent = parameters.spent,
                earned = parameters.earned
            )
        )

        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
        userService.clearLocation(false)
        Logger.info("The ProgressionEvent: [$eventName] is finished")
    }

    /**
     * Each step is recorded once, through the user's marks. The warning is also logged when there
     * is no session.
     */
    override fun tutorial(step: Int) {
        val sessionId = activityService.sessionId

        if (sessionId != null && !userService.isTutorialStepMarked(step)) {
            val tutorialEvent =
                Tutorial(userService.userLevel, sessionId, step, userService.getInProgressData())
            eventsService.addEvent(tutorialEvent)
            userService.markTutorialStep(step)
        } else {
            Logger.warning("Tutorial step [$step] is already used")
        }
    }

    /**
     * Dropped silently without a session.
     */
    override fun socialNetworkConnect(socialNetwork: String) {
        val sessionId = activityService.sessionId ?: return
        eventsService.addEvent(
            SocialConnect(
                level = userService.userLevel,
                sessionId = sessionId,
                socialNetwork = socialNetwork,
                inProgress = userService.getInProgressData()
            )
        )
    }

    /**
     * Dropped silently without a session.
     */
    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        val sessionId = activityService.sessionId ?: return
        eventsService.addEvent(
            SocialPost(
                currentLevel = userService.userLevel,
                sessionId = sessionId,
                socialNet = socialNetwork,
                postType = reason,
                progressionData = userService.getInProgressData()
            )
        )
    }

    /**
     * Shares the isRefererSent flag with the automatic referrer in startSDK, so whichever is sent
     * first blocks the other.
     */
    override fun referrer(utmData: Map<DTDReferralProperty, String>) {

        if (projectService.isRefererSent) {
            Logger.info("The referrer has been sent")
            return
        }

        val sessionId = activityService.sessionId ?: return

        eventsService.addEvent(
            Referral(
                sessionId = sessionId,
                source = utmData[DTDReferralProperty.Source],
                campaign = utmData[DTDReferralProperty.Campaign],
                content = utmData[DTDReferralProperty.Content],
                medium = utmData[DTDReferralProperty.Medium],
                term = utmData[DTDReferralProperty.Term]
            )
        )

        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
        projectService.isRefererSent = true
    }

    /**
     * The source is fixed to "sdk". Dropped without a session.
     */
    override fun adImpression(network: String, revenue: Double, placement: String?, unit: String?) {
        val sessionId = activityService.sessionId ?: return
        eventsService.addEvent(
            AdImpression(
                sessionId = sessionId,
                network = network,
                revenue = revenue,
                source = "sdk",
                placement = placement,
                unit = unit,
                inProgress = userService.getInProgressData()
            )
        )
    }

    /**
     * The people event is generated before the flush, so it goes out in the same send.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }

    override fun getCustomEventParamsCount(): Int {
        return projectService.paramsCount()
    }
}
