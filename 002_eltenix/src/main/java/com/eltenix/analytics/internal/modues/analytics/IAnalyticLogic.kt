package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.modues.observers.ILogicBroadcaster

/**
 * The analytics logic as Core sees it: the calls the proxy forwards, the identifier updates the
 * observer listens to, and the steps Core runs once, in order, while initializing.
 */
internal interface IAnalyticLogic : IAnalytics, ILogicBroadcaster {
    fun prepareCallBacks()
    fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration)
    fun tryStartSDK()
}
