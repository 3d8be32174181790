package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic
import com.eltenix.analytics.internal.modues.analytics.IAnalyticLogic
import com.eltenix.analytics.internal.modues.anticheat.AntiCheatLogic
import com.eltenix.analytics.internal.modues.anticheat.IAntiCheatLogic
import com.eltenix.analytics.internal.modues.messaging.IMessaging
import com.eltenix.analytics.internal.modues.messaging.MessagingLogic
import com.eltenix.analytics.internal.modues.people.IPeopleLogic
import com.eltenix.analytics.internal.modues.people.PeopleLogic
import com.eltenix.analytics.internal.modues.purchases.IPurchases
import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic

/**
 * Builds each logic object on first request and then returns that same object, so the callbacks
 * Core prepares and the proxies it initializes all act on one instance. The A/B test logic is
 * built only when Core asks for it, which it does only when a remote config listener is given.
 */
internal class ModulesFactory(
    private val servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private val listener: DTDRemoteConfigListener?,
    private val appContext: Context
) : IModulesFactory {

    private val analytics: IAnalyticLogic by lazy {
        AnalyticsLogic(servicesFactory, appContext)
    }
    private val purchases: IPurchases by lazy { PurchasesLogic(servicesFactory) }
    private val antiCheat: IAntiCheatLogic by lazy { AntiCheatLogic(servicesFactory) }
    private val people: IPeopleLogic by lazy { PeopleLogic(servicesFactory) }
    private val messaging: IMessaging by lazy { MessagingLogic(servicesFactory) }
    private val abTest: IAbTestLogic by lazy {
        AbTestLogic(servicesFactory, eventController, listener)
    }

    override fun getAnalyticsLogic(): IAnalyticLogic = analytics
    override fun getPurchasesLogic(): IPurchases = purchases
    override fun getAntiCheatLogic(): IAntiCheatLogic = antiCheat
    override fun getPeopleLogic(): IPeopleLogic = people
    override fun getMessagingLogic(): IMessaging = messaging
    override fun getAbTestLogic(): IAbTestLogic = abTest
}
