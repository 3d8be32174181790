/*
 * Holds the proxies that the public API calls, and wires each one to its logic module when
 * initialize runs. Only the first initialize call proceeds, guarded by a flag and a lock. The rest
 * of the setup is queued on QueueManager's incoming queue, where it validates the key and config
 * and builds the repositories, managers and services. It then injects logic into the proxies,
 * prepares callbacks and starts the modules, in that order. The A/B test module takes part only
 * when a remote config listener is passed, and coppaCompliant is read at the moment the queued
 * setup builds DeviceManager.
 */
package com.eltenix.analytics.internal.core

import android.content.Context

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.managers.CoreManager
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.migrator.Migration
import com.eltenix.analytics.internal.modues.abtest.AbTestLogicProxy
import com.eltenix.analytics.internal.modues.abtest.IAbTestProxy
import com.eltenix.analytics.internal.modues.analytics.AnalyticsProxy
import com.eltenix.analytics.internal.modues.analytics.IAnalyticsProxy
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatProxy
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatProxy
import com.eltenix.analytics.internal.modues.messaging.IMessagingProxy
import com.eltenix.analytics.internal.modues.messaging.MessagingLogicProxy
import com.eltenix.analytics.internal.modues.observers.AnalyticsObserver
import com.eltenix.analytics.internal.modues.observers.IAnalyticsObserver
import com.eltenix.analytics.internal.modues.people.IPeopleLogicProxy
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy
import com.eltenix.analytics.internal.modues.purchases.IPurchasesProxy
import com.eltenix.analytics.internal.modues.purchases.PurchasesProxy
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.ValidatorRules

internal object Core {
    var analyticsProxy: IAnalyticsProxy = AnalyticsProxy()
        @JvmName("analyticsProxy") get
    var peopleProxy: IPeopleLogicProxy = PeopleLogicProxy()
    var messagingProxy: IMessagingProxy = MessagingLogicProxy()
    var purchasesProxy: IPurchasesProxy = PurchasesProxy()
        @JvmName("purchasesProxy") get
    /**
     * This proxy is always constructed, but it only receives a logic module when initialize gets a
     * non-null listener.
     */
    val abTestProxy: IAbTestProxy = AbTestLogicProxy()
    var antiCheatProxy: IAntiCheatProxy = AntiCheatProxy()

    val analyticsObserver: IAnalyticsObserver = AnalyticsObserver()

    /**
     * Built from SdkConstraints' waiting values and handed to ServicesFactory during setup.
     */
    val abTestInitialData =
        ABTestInitialData(SdkConstraints.abConfigWaiting, SdkConstraints.abGroupWaiting)
    var abTestDefaultParamsCache = ABTestDefaultParamsCache()
    /**
     * Set to true before the queued setup runs, so it means setup has started rather than
     * finished; only a rejected app key resets it.
     */
    var isInitialized = false
    var coppaCompliant = false
    /**
     * Guards the check-and-set of isInitialized and its reset from the queued block.
     */
    private val lock = Any()

    /**
     * The call forms the public API objects use. The two proxy getters above carry other JVM
     * names so these functions can keep the plain ones.
     */
    fun getInstance(): Core = this
    val instance: Core
        @JvmName("instance") get() = this
    fun getAnalyticsProxy(): IAnalyticsProxy = analyticsProxy
    fun getPurchasesProxy(): IPurchasesProxy = purchasesProxy

    /**
     * Runs once, on first access to Core, so the logger has the SDK version before any initialize
     * call logs.
     */
    init {
        Logger.setSdkVersion(SdkConstraints.sdkVersion)
    }

    fun initialize(
        appKey: String,
        config: DTDAnalyticsConfiguration,
        context: Context,
        listener: DTDRemoteConfigListener? = null
    ) {
        // The test and the set happen inside one synchronized block, so two concurrent callers
        // cannot both pass the check.
        synchronized(lock) {
            if (isInitialized) {
                Logger.error("In the Initialize method an error has occurred: SDK is already initialized")
                return
            }
            isInitialized = true
        }

        // Everything below runs on the incoming queue, so initialize returns before the modules
        // exist or are started.
        QueueManager.runIncoming {
            // Unknown leaves the logger at its current level instead of overwriting it.
            if (config.logLevel != DTDLogLevel.Unknown) {
                Logger.setLogLevel(config.logLevel)
            }
            // Only the application context is passed to the factories and modules below.
            val appContext = context.applicationContext

            val checkedApiKey = ValidatorRules.validateInitializeKey(appKey)
            // The validated config is what StateManager gets the userId from and what analytics is
            // configured with later.
            val checkedConfig = ValidatorRules.validateInitialize(config)
            // A rejected key stops setup here, before any manager or module is created, and lets a
            // later call initialize again.
            if (checkedApiKey == null) {
                synchronized(lock) { isInitialized = false }
                return@runIncoming
            }

            // Supplies the platform, repositories, storage and lifecycle that the managers,
            // migration and proxies below are built from.
            val coreFactory = CoreFactory(appContext)

            val deviceManager = DeviceManager(
                coreFactory.platform,
                coreFactory.identifiersRepository,
                coreFactory.elteNixUuidRepository,
                coreFactory.toolsRepository,
                coppaCompliant
            )

            val coreManager =
                CoreManager(
                    checkedApiKey,
                    null,
                    coreFactory.projectRepository,
                    coreFactory.userStorage
                )

            val migration = Migration(checkedApiKey, coreFactory, appContext)
            val stateManager = StateManager(
                deviceManager,
                coreManager,
                checkedConfig.userId,
                migration
            )

            val abTestManager = AbTestManager()
            val eventController = EventController()
            // Collects the state, A/B test and event managers with the shared A/B test data and
            // cache, and is handed to ModulesFactory.
            val servicesFactory = ServicesFactory.getInstance(
                stateManager,
                coreFactory,
                abTestManager,
                eventController,
                abTestInitialData,
                abTestDefaultParamsCache
            )
            val modulesFactory =
                ModulesFactory(servicesFactory, eventController, listener, appContext)

            // The A/B test module is only set up when a remote config listener is given
            val needAbTestModule = listener != null

            // Each proxy gets its logic before any callbacks are prepared, and all callbacks are
            // prepared before any module is started.
            injectModules(modulesFactory, coreFactory, needAbTestModule)
            modulesPrepare(modulesFactory, needAbTestModule)
            modulesOrderedInitialization(modulesFactory, checkedConfig, needAbTestModule)
            // The observer is told initialization has finished only after tryStartSDK has been
            // called.
            analyticsObserver.finishInitialization()
        }
    }

    /**
     * Hands each proxy the logic instance it forwards to, with the A/B test proxy first and only
     * when needed. The analytics logic is also registered with analyticsObserver as a receiver.
     */
    private fun injectModules(
        modulesFactory: IModulesFactory,
        coreFactory: ICoreFactory,
        needABTest: Boolean
    ) {
        if (needABTest) {
            abTestProxy.initialize(
                modulesFactory.getAbTestLogic(),
                coreFactory.lifeCycle
            )
        }
        analyticsProxy.initialize(
            modulesFactory.getAnalyticsLogic(),
            coreFactory.lifeCycle
        )
        antiCheatProxy.initialize(modulesFactory.getAntiCheatLogic())
        analyticsObserver.addLogicReceiver(modulesFactory.getAnalyticsLogic())

        peopleProxy.initialize(modulesFactory.getPeopleLogic())
        messagingProxy.initialize(modulesFactory.getMessagingLogic())
        purchasesProxy.initialize(modulesFactory.getPurchasesLogic())
    }

    /**
     * Only the A/B test (when needed), analytics and people logic prepare callbacks here; the
     * other modules are skipped.
     */
    private fun modulesPrepare(modulesFactory: ModulesFactory, needABTestModule: Boolean) {
        if (needABTestModule) {
            modulesFactory.getAbTestLogic().prepareCallbacks()
        }
        modulesFactory.getAnalyticsLogic().prepareCallBacks()
        modulesFactory.getPeopleLogic().prepareCallBacks()
    }

    private fun modulesOrderedInitialization(
        modulesFactory: ModulesFactory,
        checkedConfig: DTDAnalyticsConfiguration,
        needABTestModule: Boolean
    ) {
        // The A/B test logic is started before the analytics configuration is applied.
        if (needABTestModule) {
            modulesFactory.getAbTestLogic().startAbTestLogic()
        }
        modulesFactory.getAnalyticsLogic().applyAnalyticsConfiguration(checkedConfig)
        // Called last, after the validated configuration has been applied to the analytics logic.
        modulesFactory.getAnalyticsLogic().tryStartSDK()
    }
}
