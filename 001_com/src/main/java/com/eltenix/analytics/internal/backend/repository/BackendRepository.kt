/*
 * Sends requests to a backend gateway and turns each network outcome into a typed result. Every
 * request method follows the same sequence: open a POST for its endpoint, add the appId query
 * parameter, set content built from the message data and identifiers, then build and send once.
 * Response bodies from successful calls go to the injected JSON parser, except for receipt
 * verification, which reads its status inline. Failures become per-method no-connection or error
 * markers. The base URL is worked out again on every call from the test overrides in API.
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

/**
 * Keeps no state beyond its three collaborators, so its methods do not depend on each other's call
 * order.
 */
internal class BackendRepository(
    private val network: INetwork,
    private val contentBuilder: IContentBuilder,
    private val jsonParser : IJsonParser
) : IBackendRepository {

    /**
     * Maps the server's numeric status: 0 is valid and 1 is not valid. Status 2 and every other
     * value, including negatives, count as a server error.
     */
    private fun getReceiptStatus(status: Long): DTDReceiptStatus {
        return when (status) {
            0L -> DTDReceiptStatus.ReceiptValid
            1L -> DTDReceiptStatus.ReceiptNotValid
            2L -> DTDReceiptStatus.ReceiptServerError
            else -> DTDReceiptStatus.ReceiptServerError
        }
    }

    /**
     * Each endpoint is the base URL plus a fixed path, so a change to getUTL moves all six
     * endpoints together.
     */
    private fun getConfigEndPoint() = getUTL() + "/v2/analytics/config"
    private fun getIdentificationPoint() = getUTL() + "/v2/analytics/identification"
    private fun getAbTestConfigPoint() = getUTL() + "/v2/remoteconfig/experiments"
    private fun getAbTestOfferPoint() = getUTL() + "/v2/remoteconfig/offer"
    private fun getAnalyticsEndPoint() = getUTL() + "/v2/analytics/report"
    private fun getVerifyPaymentEndPoint() = getUTL() + "/v2/verify/payment"

    // Test proxy replaces the default gateway; a custom test path is appended to it.
    private fun getUTL(): String {
        var url = "https://statgw.eltenix.com"
        if (API.TEST_PROXY_URL.isNotEmpty()) url = API.TEST_PROXY_URL
        // The custom path is appended to whichever base won. For example, proxy P and custom path
        // C give P + C + "/v2/analytics/config".
        if (API.TEST_CUSTOM_URL.isNotEmpty()) url = url + API.TEST_CUSTOM_URL
        return url
    }

    override fun requestConfig(appId: String, message: BackendMessage): BackendConfig {
        val req = network.post(getConfigEndPoint())
        req.setQueryParam("appId", appId)
        // The query parameter and content are set before build(), and the built request is then
        // sent exactly once, with no retry here.
        req.setContent(contentBuilder.getContent(message.data, message.id))

        // A read error, a null connection and an error status all map to ConfigNoConnection, so
        // callers cannot tell them apart. Only response types not listed here yield ConfigErr.
        return when (val response = req.build().send()) {
            is Response.ResponseDataReadError -> ConfigNoConnection
            is Response.ResponseResult -> {
                jsonParser.parseConfig(response.result)
            }
            is Response.ResponseConnectionNull -> {
                ConfigNoConnection
            }

            is Response.ResponseError -> {
                // The code and message are logged here because ConfigNoConnection carries neither
                // of them.
                Logger.error("${response.responseCode} ${response.responseMessage}")
                ConfigNoConnection
            }

            else -> {
                ConfigErr
            }
        }
    }

    override fun requestBackendUserData(
        appId: String,
        message: BackendMessage
    ): BackendUserData {
        val req = network.post(getIdentificationPoint())
        req.setQueryParam("appId", appId)
        req.setContent(contentBuilder.getContent(message.data, message.id))

        // Unlike requestConfig, this method does not match ResponseConnectionNull, so that case
        // falls to the else branch as BackendUserDataError. An error status keeps its code and
        // message in the result instead of being logged.
        when (val response = req.build().send()) {
            is Response.ResponseDataReadError -> {
                return BackendUserDataNoConnection
            }
            is Response.ResponseResult -> {
                return jsonParser.parseBackendUserData(response.result)
            }
            is Response.DoNotRetryIdentification -> {
                return DoNotRetryBackendUserData
            }
            is Response.ResponseError -> {
                return BackendUserDataErrorWithResponse(response.responseCode,response.responseMessage)
            }

            else -> {
                return BackendUserDataError
            }
        }
    }

    override fun requestABTestConfig(
        appId: String,
        message: BackendMessage
    ): RemoteConfigSealedClass {
        val req = network.post(getAbTestConfigPoint())
        req.setQueryParam("appId", appId)
        req.setContent(contentBuilder.getContent(message.data, message.id))

        when (val response = req.build().send()) {
            is Response.ResponseDataReadError -> {
                return RemoteConfigNoConnection
            }
            is Response.ResponseResult -> {
                return jsonParser.parseRemoteConfig(response.result)
            }
            is Response.DoNotRetryIdentification -> {
                return RemoteConfigNoConnection
            }
            is Response.ResponseConnectionNull -> {
                return RemoteConfigNoConnection
            }

            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}")
                return RemoteConfigNoConnection
            }

            else -> {
                return RemoteConfigErr
            }
        }
    }

    override fun requestABTestOffer(appId: String, message: BackendMessage): AbTestOffer {
        val req = network.post(getAbTestOfferPoint())
        req.setQueryParam("appId", appId)
        req.setContent(contentBuilder.getContent(message.data, message.id))
        // DoNotRetryIdentification is not matched here, so it lands in the else branch as OfferErr
        // rather than as a no-connection result.
        when (val response = req.build().send()) {
            is Response.ResponseResult -> {
                return jsonParser.parseAbTestOffer(response.result)
            }
            is Response.ResponseDataReadError -> {
                return RemoteOfferNoConnection
            }

            is Response.ResponseConnectionNull -> {
                return RemoteOfferNoConnection
            }

            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}")
                return RemoteOfferNoConnection
            }

            else -> {
                return OfferErr
            }
        }
    }

    override fun sendAnalytics(
        appId: String,
        message: BackendMessage,
        reportUuid: String
    ): AnalyticsReport {
        val req = network.post(getAnalyticsEndPoint())
        req.setQueryParam("appId", appId)
        req.setContent(contentBuilder.getContent(message.data, message.id))
        // The report UUID travels as the request identifier and also appears in the log lines, so
        // a failed send can be traced to its report.
        req.setRequestIdentifier(reportUuid)

        // Only ResponseResult counts as success. Every other outcome returns Error, and only error
        // statuses and read errors are logged.
        when (val response = req.build().send()) {
            is Response.ResponseResult -> return AnalyticsReport.Success
            is Response.ResponseError -> {
                Logger.error("Failed to send Report [${reportUuid}] with status code: ${response.responseCode} ${response.responseMessage}")
                return AnalyticsReport.Error
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [${reportUuid}] submission failed: ${response.message}")
                return AnalyticsReport.Error
            }
            else -> {
                return AnalyticsReport.Error
            }
        }
    }

    override fun sendVerifyReceipt(appId: String, message: BackendMessage): DTDVerifyResponse {
        val req = network.post(getVerifyPaymentEndPoint())
        req.setQueryParam("appId", appId)
        req.setContent(contentBuilder.getContent(message.data, message.id))
        val request = req.build()
        // Only this method wraps sending and parsing in try/catch. A body that is not valid JSON,
        // or one without a numeric status field, makes JSONObject or getLong throw, and that ends
        // as ReceiptInternalError instead of escaping.
        try {
            when (val response = request.send()) {
                is Response.ResponseResult -> {
                    val jsonObject = JSONObject(response.result)
                    val status = jsonObject.getLong("status")
                    // A verificationResult that is JSON null or absent becomes an empty string,
                    // whereas the failure branches below pass null.
                    val verificationInfo =
                        if (jsonObject.isNull("verificationResult")) ""
                        else jsonObject.getString("verificationResult")
                    val dtdVerifyResponse = DTDVerifyResponse(getReceiptStatus(status),verificationInfo)
                    Logger.info("[Backend Module] Receipt verification result: \n\t$dtdVerifyResponse")
                    return dtdVerifyResponse
                }
                is Response.ResponseError -> {
                    Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}")
                    // An error status means the server did answer, so it is reported as
                    // ReceiptServerError. Read errors and null connections are reported as
                    // ReceiptInternalError.
                    return DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError,null)
                }
                else -> {
                    Logger.error("[Backend Module] Failed to send receipt")
                    return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError,null)
                }
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
            return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError,null)
        }
    }
}
