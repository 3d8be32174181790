/*
 * Builds the internal analytics services and hands them out through IServicesFactory, creating
 * each one lazily on first access from the shared state manager, the core factory's repositories
 * and backend, and the A/B test collaborators passed in. getInstance keeps one factory in the
 * companion object, and later calls return it and drop their arguments. The one ConfigService
 * object serves both the analytics-config and A/B-config interfaces. The task and
 * involved-experiments services read one cloned copy of the initial A/B data.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.helpfultools.ABTestDefaultParamsCache
import com.eltenix.analytics.internal.helpfultools.ABTestInitialData
import com.eltenix.analytics.internal.managers.IAbTestManager
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.AntiCheatService
import com.eltenix.analytics.internal.services.ConfigService
import com.eltenix.analytics.internal.services.CurrencyAccrualService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IAnalyticsConfigService
import com.eltenix.analytics.internal.services.IAntiCheatService
import com.eltenix.analytics.internal.services.ICurrencyAccrualService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.ILevelResourceService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.ITimerService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.LevelResourceService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.TimerService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.abtests.AbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService
import com.eltenix.analytics.internal.services.abtests.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.SuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.TaskService
import com.eltenix.analytics.internal.services.abtests.UserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.services.purchases.PurchasesService
import com.eltenix.analytics.internal.services.purchases.SubscriptionService

/**
 * The constructor is private, so the only way to build a factory is getInstance, which stores the
 * result and reuses it.
 */
internal class ServicesFactory private constructor(
    private val stateManager: IStateManager,
    private val coreFactory: ICoreFactory,
    private val abTestManager: IAbTestManager,
    private val eventController: IEventController,
    private val abTestInitialData: ABTestInitialData,
    private val abTestDefaultParamsCache: ABTestDefaultParamsCache,

    ) : IServicesFactory {

    /**
     * PUBLICATION mode lets concurrent first readers each run the initializer, but only the first
     * value stored is kept and returned to all of them. So a service constructor here may run more
     * than once and must tolerate its extra instances being discarded.
     */
    override val peopleService: IPeopleService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy PeopleService(stateManager, coreFactory.peopleCardRepository)
    }
    override val activityService: IActivityService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy ActivityService(stateManager, coreFactory.userStorage)
    }
    /**
     * Private and typed as the concrete class, so one ConfigService can be exposed under two
     * interfaces below without building two of them.
     */
    private val configService: ConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy ConfigService(stateManager, abTestManager, coreFactory.backend)
    }

    /**
     * Just forwards to configService, so both config interfaces resolve to the same object that
     * configService settled on.
     */
    override val analyticsConfigService: IAnalyticsConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) { configService }

    override val abTestConfigService: IAbTestConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        configService
    }

    override val currencyAccrualService: ICurrencyAccrualService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy CurrencyAccrualService(
            stateManager,
            coreFactory.currencyAccrualResourcesRepository
        )
    }
    /**
     * Gets the same eventController and coreFactory.eventRepository that reportService also
     * receives.
     */
    override val eventsService: IEventsService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy EventsService(
            stateManager,
            eventController,
            coreFactory.eventRepository
        )
    }
    override val levelResourceService: ILevelResourceService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy LevelResourceService(
            stateManager,
            coreFactory.levelResourceRepository
        )
    }
    override val projectService: IProjectService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy ProjectService(stateManager, coreFactory.projectRepository)
    }
    override val userService: IUserService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy UserService(
            stateManager,
            coreFactory.userStorage,
            coreFactory.tutorialMarkRepository
        )
    }
    override val timerService: ITimerService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy TimerService(stateManager)
    }
    /**
     * Takes both its own reportRepository and the eventRepository used by eventsService, plus the
     * backend, which configService and antiCheatService also use.
     */
    override val reportService: IReportService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy ReportService(
            stateManager, eventController, coreFactory.reportRepository,
            coreFactory.eventRepository, coreFactory.backend
        )
    }
    override val purchasesService: IPurchasesService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy PurchasesService(
            stateManager, coreFactory.paymentMarkRepository,
            coreFactory.autoPurchasesRepository
        )
    }
    override val subscriptionService: ISubscriptionService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy SubscriptionService(stateManager, coreFactory.subscriptionRepository)
    }
    override val antiCheatService: IAntiCheatService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy AntiCheatService(stateManager, coreFactory.backend)
    }
    /**
     * Gets the abTestManager and the experiments and experiments-state repositories from
     * coreFactory, the same sources the suitable and involved experiments services read.
     */
    override val abTestRemoteConfigService: IAbTestRemoteConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy AbTestRemoteConfigService(
            stateManager,
            abTestManager,
            coreFactory.abTestRepository,
            coreFactory.abTestExperimentsRepository,
            coreFactory.abTestExperimentsStateRepository,
        )
    }

    /**
     * The argument order differs from the other A/B services: the two repositories come first,
     * then stateManager and abTestManager.
     */
    override val suitableExperimentsService: ISuitableExperimentsService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy SuitableExperimentsService(
            coreFactory.abTestExperimentsRepository,
            coreFactory.abTestExperimentsStateRepository,
            stateManager,
            abTestManager,
        )
    }
    /**
     * Reads initialData, which is declared further down. This works because the lambda runs only
     * on first access of taskService, after construction has set up every delegate, and reading
     * initialData then triggers its clone if it has not run yet.
     */
    override val taskService: ITaskService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy TaskService(
            initialData.abConfigWaiting,
            initialData.abGroupWaiting
        )
    }

    // Own copy of the initial A/B test data, shared by the task and involved-experiments services
    private val initialData: ABTestInitialData by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The services get the result of clone() rather than the abTestInitialData object passed
        // to the factory, and every reader shares that one copy.
        abTestInitialData.clone()
    }

    /**
     * Receives the same initialData object whose abConfigWaiting and abGroupWaiting values were
     * passed to taskService.
     */
    override val involvedExperimentsService: IInvolvedExperimentsService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy InvolvedExperimentsService(
            stateManager,
            coreFactory.abTestExperimentsRepository,
            coreFactory.abTestExperimentsStateRepository,
            initialData
        )
    }

    /**
     * Unlike initialData, abTestDefaultParamsCache is passed as given, without a copy.
     */
    override val userConfigService: IUserConfigService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        return@lazy UserConfigService(
            stateManager,
            abTestManager,
            coreFactory.abTestExperimentsRepository,
            abTestDefaultParamsCache
        )
    }

    companion object {
        /**
         * Null until the first getInstance call, then holds that factory for the rest of the
         * process.
         */
        private var instance: ServicesFactory? = null

        fun getInstance(
            stateManager: IStateManager,
            coreFactory: ICoreFactory,
            abTestManager: IAbTestManager,
            eventController: IEventController,
            abTestInitialData: ABTestInitialData,
            abTestDefaultParamsCache: ABTestDefaultParamsCache,
        ): ServicesFactory {
            // Only the first call builds a factory. Every later call skips this block and returns
            // the stored instance, so any different arguments passed to it are ignored.
            if (instance == null) {
                instance = ServicesFactory(
                    stateManager,
                    coreFactory,
                    abTestManager,
                    eventController,
                    abTestInitialData,
                    abTestDefaultParamsCache
                )
            }
            // The cast cannot fail here, because instance was either already set or was assigned
            // just above.
            return instance as ServicesFactory
        }
    }
}
