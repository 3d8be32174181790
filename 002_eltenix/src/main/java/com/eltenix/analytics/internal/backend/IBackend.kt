/*
 * Declares the calls the SDK makes to its backend. These calls fetch the configuration, user data,
 * A/B test configuration and offers, and send analytics reports and purchase receipts for
 * verification. Every call takes the appID and an Identifiers value, and each returns a typed
 * result object.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.AbTestOffer
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.RemoteConfigSealedClass
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.modues.anticheat.Receipt

/**
 * Each method returns its result directly, with no callback or suspend modifier, so the caller
 * waits for the answer. requestAbTestConfig also needs a BackendUserCard, and
 * requestBackendUserData takes an attempt count supplied by the caller.
 */
internal interface IBackend {
    /**
     * Request configuration by appId and sdk identifiers
     */
    fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig

    /**
     * Request user data
     */
    fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): BackendUserData

    /**
     * Request abtest configuration
     */
    fun requestAbTestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions, backendUserCard: BackendUserCard): RemoteConfigSealedClass

    /**
     * Request abtest offer
     */
    fun requestAbTestOffer(appID: String,  sdkIdentifiers: Identifiers, suitableExperiments: SuitableExperiments): AbTestOffer

    /**
     * Send report
     */
    fun sendAnalytic(appID: String, identifiers: Identifiers, report: Report): AnalyticsReport

    /**
     * Send receipt
     */
    fun sendVerifyReceipt(appID: String, receipt: Receipt, identifiers: Identifiers): DTDVerifyResponse

}
