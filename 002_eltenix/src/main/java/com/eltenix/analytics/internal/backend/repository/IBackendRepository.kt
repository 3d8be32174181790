/*
 * Backend calls made by the SDK: each one takes the app id and a BackendMessage holding params and
 * identifiers. Each returns a typed result for config, user data, remote config, offer, analytics
 * delivery or receipt verification. sendAnalytics also takes a report id.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig

internal interface IBackendRepository {
    fun requestConfig(appId: String, message: BackendMessage): BackendConfig

    fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData

    fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass

    fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer

    fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport

    fun sendVerifyReceipt(
        appId: String,
        message: BackendMessage
    ): DTDVerifyResponse
}
