/*
 * Sends POST requests through INetwork to six endpoints that share one base URL, and turns each
 * reply into a domain result. Every request carries appId as a query parameter, and its body is
 * built by contentBuilder from the message's data and id. When the reply is a ResponseResult, the
 * body goes to jsonParser, except for analytics, which ignores it, and receipts, which are parsed
 * here. Every other Response kind maps to a fixed no-connection or error value, and some of those
 * cases are logged. The base URL is rebuilt on every call, so changes to the API test values apply
 * to the next request.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.backend.BackendConfig
import com.eltenix.analytics.internal.backend.ConfigErr
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.IContentBuilder
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.INetwork
import com.eltenix.analytics.internal.network.Response
import org.json.JSONObject

internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser: IJsonParser
) : IBackendRepository {

    /**
     * Maps the backend's numeric receipt status: 0 means valid and 1 means not valid. The value 2
     * and any other number give ReceiptServerError, so a status of 7 also ends up as a server
     * error.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        return when (status) {
            0L -> {
                DTDReceiptStatus.ReceiptValid
            }
            1L -> {
                DTDReceiptStatus.ReceiptNotValid
            }
            2L -> {
                DTDReceiptStatus.ReceiptServerError
            }
            else -> {
                DTDReceiptStatus.ReceiptServerError
            }
        }
    }

    /**
     * A getter rather than a stored value, so it reflects the current baseUrl each time it is
     * read.
     */
    private val configEndPoint: String
        get() = baseUrl + "/v2/analytics/config"

    private fun getIdentificationPoint() = baseUrl + "/v2/analytics/identification"

    private fun getAbTestConfigPoint() = baseUrl + "/v2/remoteconfig/experiments"

    private fun getAbTestOfferPoint() = baseUrl + "/v2/remoteconfig/offer"

    private fun getAnalyticsEndPoint() = baseUrl + "/v2/analytics/report"

    private fun getVerifyPaymentEndPoint() = baseUrl + "/v2/verify/payment"

    /**
     * Starts from the default host and replaces it entirely when TEST_PROXY_URL is non-empty. It
     * then appends TEST_CUSTOM_URL as a suffix when that is non-empty. With proxy P and suffix S,
     * the config endpoint becomes P + S + "/v2/analytics/config".
     */
    private val baseUrl: String
        get() {
            var url = "https://statgw.eltenix.com"
            if (API.TEST_PROXY_URL.length > 0) {
                url = API.TEST_PROXY_URL
            }
            if (API.TEST_CUSTOM_URL.length > 0) {
                url += API.TEST_CUSTOM_URL
            }
            return url
        }

    /**
     * Read errors, a null connection and HTTP errors all give ConfigNoConnection, and HTTP errors
     * are logged with their code and message. Only a Response kind not matched here gives
     * ConfigErr.
     */
    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        val request = network.post(configEndPoint).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                jsonParser.parseConfig(response.result)
            }
            is Response.ResponseDataReadError -> {
                ConfigNoConnection
            }
            is Response.ResponseConnectionNull -> {
                ConfigNoConnection
            }
            is Response.ResponseError -> {
                Logger.error(response.responseCode.toString() + " " + response.responseMessage)
                ConfigNoConnection
            }
            else -> {
                ConfigErr
            }
        }

    }

    /**
     * This differs from the other requests in three ways. DoNotRetryIdentification gets its own
     * DoNotRetryBackendUserData result. HTTP errors keep their code and message in
     * BackendUserDataErrorWithResponse instead of being logged. ResponseConnectionNull has no
     * branch, so it falls through to BackendUserDataError.
     */
    override fun requestBackendUserData(appId: String, message: BackendMessage): BackendUserData {
        val request = network.post(getIdentificationPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                jsonParser.parseBackendUserData(response.result)
            }
            is Response.DoNotRetryIdentification -> {
                DoNotRetryBackendUserData
            }
            is Response.ResponseDataReadError -> {
                BackendUserDataNoConnection
            }
            is Response.ResponseError -> {
                BackendUserDataErrorWithResponse(response.responseCode, response.responseMessage)
            }
            else -> {
                BackendUserDataError
            }
        }
    }

    /**
     * DoNotRetryIdentification is handled like a connection failure here and also yields
     * RemoteConfigNoConnection. Only unmatched Response kinds produce RemoteConfigErr.
     */
    override fun requestABTestConfig(appId: String, message: BackendMessage): RemoteConfigSealedClass {
        val request = network.post(getAbTestConfigPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                jsonParser.parseRemoteConfig(response.result)
            }
            is Response.DoNotRetryIdentification -> {
                RemoteConfigNoConnection
            }
            is Response.ResponseDataReadError -> {
                RemoteConfigNoConnection
            }
            is Response.ResponseConnectionNull -> {
                RemoteConfigNoConnection
            }
            is Response.ResponseError -> {
                Logger.error(response.responseCode.toString() + " " + response.responseMessage)
                RemoteConfigNoConnection
            }
            else -> {
                RemoteConfigErr
            }
        }
    }

    /**
     * This mirrors requestConfig, but there is no DoNotRetryIdentification branch, so that
     * response falls through to OfferErr.
     */
    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer {
        val request = network.post(getAbTestOfferPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                jsonParser.parseAbTestOffer(response.result)
            }
            is Response.ResponseDataReadError -> {
                RemoteOfferNoConnection
            }
            is Response.ResponseConnectionNull -> {
                RemoteOfferNoConnection
            }
            is Response.ResponseError -> {
                Logger.error(response.responseCode.toString() + " " + response.responseMessage)
                RemoteOfferNoConnection
            }
            else -> {
                OfferErr
            }
        }
    }

    /**
     * Any ResponseResult counts as success, whatever its body holds, and every other outcome is
     * Error. reportUuid is attached as the request identifier and appears in both failure log
     * lines.
     */
    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        val request = network.post(getAnalyticsEndPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
            // The request identifier is set only for analytics reports, not for the other
            // endpoints.
            setRequestIdentifier(reportUuid)
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> {
                AnalyticsReport.Success
            }
            is Response.ResponseError -> {
                Logger.error("Failed to send Report [$reportUuid] with status code: " + response.responseCode + " " + response.responseMessage)
                AnalyticsReport.Error
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [$reportUuid] submission failed: " + response.message)
                AnalyticsReport.Error
            }
            else -> {
                AnalyticsReport.Error
            }
        }
    }

    override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse {
        val request = network.post(getVerifyPaymentEndPoint()).apply {
            setQueryParam("appId", appId)
            setContent(contentBuilder.getContent(message.data, message.id))
        }.build()
        // The try covers send and the JSON handling below. A body that is not a JSON object, or
        // one with a missing or non-numeric "status", throws and is turned into
        // ReceiptInternalError.
        return try {
            when (val response = request.send()) {
                is Response.ResponseResult -> {
                    val json = JSONObject(response.result)
                    val status = json.getLong("status")
                    // isNull is true both when the key is absent and when it holds JSON null. For
                    // {"status":1,"verificationResult":null} the result is ReceiptNotValid with an
                    // empty string.
                    val verificationResult =
                        if (json.isNull("verificationResult")) "" else json.getString("verificationResult")
                    val verifyResponse = DTDVerifyResponse(getReceiptStatus(status), verificationResult)

                    Logger.info("[Backend Module] Receipt verification result: \n\t$verifyResponse")
                    verifyResponse
                }
                is Response.ResponseError -> {
                    Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}")
                    // An HTTP error gives ReceiptServerError, while any other non-result response
                    // gives ReceiptInternalError; both carry no verification text.
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                }
                else -> {
                    Logger.error("[Backend Module] Failed to send receipt")
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                }
            }
        } catch (error: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", error)
            DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }
}
