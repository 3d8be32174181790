/*
 * Turns each backend request into a BackendMessage, which pairs a JSON params string with the SDK
 * identifiers, and passes it to the injected repository. Each method returns whatever the
 * repository returns, unchanged. Backend keeps no state of its own and makes no retries. Its only
 * job is to shape each payload, and it leaves sending the request and reading the reply to
 * IBackendRepository.
 */
package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.repository.AbTestOffer
import com.eltenix.analytics.internal.backend.repository.AnalyticsReport
import com.eltenix.analytics.internal.backend.repository.BackendMessage
import com.eltenix.analytics.internal.backend.repository.BackendUserData
import com.eltenix.analytics.internal.backend.repository.IBackendRepository
import com.eltenix.analytics.internal.backend.repository.RemoteConfigSealedClass
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.modues.anticheat.Receipt
import org.json.JSONArray
import org.json.JSONObject

internal class Backend(
    val repository: IBackendRepository
) : IBackend {
    /**
     * Versions already supplies its own JSON string, and that string is sent as the params without
     * changes.
     */
    override fun requestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions): BackendConfig =
        repository.requestConfig(
            appId = appID,
            message = BackendMessage(
                params = versions.json,
                identifiers = sdkIdentifiers
            )
        )

    /**
     * The params hold only the attempt counter. For example, attempt 2 becomes the string
     * {"attempt":2}.
     */
    override fun requestBackendUserData(appID: String, attempt: Long, identifiers: Identifiers): BackendUserData =
        repository.requestBackendUserData(
            appId = appID,
            message = BackendMessage(
                params = JSONObject().apply { this.accumulate("attempt", attempt) }.toString(),
                identifiers = identifiers
            )
        )

    /**
     * RemoteConfigRequestData joins the SDK versions and the user card, so a single params string
     * carries both of them.
     */
    override fun requestAbTestConfig(appID: String, sdkIdentifiers: Identifiers, versions: Versions, backendUserCard: BackendUserCard): RemoteConfigSealedClass {
        val request = RemoteConfigRequestData(sdkBody = versions, userCard = backendUserCard)
        return repository.requestABTestConfig(
            appId = appID,
            message = BackendMessage(
                params = request.getJson(),
                identifiers = sdkIdentifiers
            )
        )
    }

    override fun requestAbTestOffer(appID: String, sdkIdentifiers: Identifiers, suitableExperiments: SuitableExperiments): AbTestOffer =
        repository.requestABTestOffer(
            appId = appID,
            message = BackendMessage(
                params = suitableExperiments.getJson(),
                identifiers = sdkIdentifiers
            )
        )

    /**
     * Each call sends exactly one report, which goes into a one-element "reports" array, as in
     * {"reports":[{...}]}. The report's uuid is passed to the repository as a separate argument
     * beside the message.
     */
    override fun sendAnalytic(appID: String, identifiers: Identifiers, report: Report): AnalyticsReport =
        repository.sendAnalytics(
            appId = appID,
            message = BackendMessage(
                params = JSONObject().apply {
                    this.accumulate("reports", JSONArray().apply { put(report.jsonObject) })
                }.toString(),
                identifiers = identifiers
            ),
            reportUuid = report.uuid
        )

    /**
     * The receipt builds its own JSON with toJson, and the identifiers travel in the message
     * envelope rather than in the params.
     */
    override fun sendVerifyReceipt(appID: String, receipt: Receipt, identifiers: Identifiers): DTDVerifyResponse =
        repository.sendVerifyReceipt(
            appId = appID,
            message = BackendMessage(
                params = receipt.toJson(),
                identifiers = identifiers
            )
        )

}
