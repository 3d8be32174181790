/*
 * Extends IAnalytics with an initialize method that takes the logic and lifecycle source, and with
 * proxy and custom URL accessors whose getters answer through callbacks.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

internal interface IAnalyticsProxy: IAnalytics {
    fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository)

    fun getProxyUrl(completionHandler: (String) -> Unit)

    fun setProxyUrl(value: String)

    fun getCustomUrl(completionHandler: (String) -> Unit)

    fun setCustomUrl(value: String)
}
