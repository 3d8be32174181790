/*
 * Declares the service layer as read-only properties: project, user, timer, config, activity,
 * currency, event, level, people, report, purchase, subscription and anti-cheat services, then a
 * separate group for A/B testing. An implementation decides when each one is built; this interface
 * only fixes the types that callers can read.
 */
package com.eltenix.analytics.internal.core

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
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService

internal interface IServicesFactory {

    /**
     * No property here takes arguments, so whatever an implementation needs to build a service
     * must come from its own constructor or from other factories.
     */
    val projectService: IProjectService
    val userService: IUserService
    val timerService: ITimerService
    val analyticsConfigService: IAnalyticsConfigService
    val activityService: IActivityService
    val currencyAccrualService: ICurrencyAccrualService
    val eventsService: IEventsService
    val levelResourceService: ILevelResourceService
    val peopleService: IPeopleService
    val reportService: IReportService
    /**
     * The two purchase-related types come from the services.purchases package, unlike the general
     * services above them.
     */
    val purchasesService: IPurchasesService
    val subscriptionService: ISubscriptionService
    val antiCheatService: IAntiCheatService

    /**
     * abTestConfigService comes from the general services package, while the five after it come
     * from services.abtests.
     */
    val abTestConfigService: IAbTestConfigService
    val abTestRemoteConfigService: IAbTestRemoteConfigService
    val suitableExperimentsService: ISuitableExperimentsService
    val taskService: ITaskService
    val involvedExperimentsService: IInvolvedExperimentsService
    val userConfigService: IUserConfigService
}
