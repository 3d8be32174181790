/*
 * Internal contract of four no-argument operations that return nothing, plus two settable,
 * nullable callbacks: one takes a ConfigEntry, the other a nullable Long.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

internal interface IAnalyticsConfigService {
    fun receiveAnalyticsConfig()
    fun receiveUserBackendIds()
    fun receiveABConfig()
    fun invalidateUserBackendIds()

    var onSdkConfigUpdate: ((ConfigEntry) -> Unit)?
    var onIdentifiersUpdate: ((Long?) -> Unit)?
}
