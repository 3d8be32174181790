/*
 * Analytics contract covering identity, tracking consent, levels, balances, currency, progression,
 * social, tutorial, referral and ad events. Most getters answer through a completion handler
 * rather than a return value. This lets an implementation reply after queued work.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters

internal interface IAnalytics {
    /**
     * The ID arrives via the handler, not as a return value.
     */
    fun getDeviceId(completionHandler: ((String) -> Unit))

    fun getSDKVersion(completionHandler: ((String) -> Unit))

    fun getTrackingAvailability(completionHandler: ((Boolean) -> Unit))

    fun setTrackingAvailability(value: Boolean)

    fun getUserId(completionHandler: ((String) -> Unit))

    fun setUserId(newUserId: String)

    /**
     * Takes both the old and the new user ID.
     */
    fun replaceUserId(fromUserId: String, toUserId: String)

    fun getCurrentLevel(completionHandler: ((Int) -> Unit))

    fun getObfuscatedAccountId(completionHandler: ((String) -> Unit))

    fun setCurrentLevel(currentLevel: Int)

    /**
     * Balances map currency names to Long amounts.
     */
    fun levelUp(level: Int, balances: Map<String, Long>)

    fun currentBalance(balances: Map<String, Long>)

    fun customEvent(eventName: String, parameters: Map<String, Any>)

    /**
     * The only call here that is named for buffered events.
     */
    fun sendBufferedEvents()

    /**
     * Resources maps names to Int amounts, unlike the Long balances above.
     */
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    )

    fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    )

    fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    )

    fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    )

    fun socialNetworkConnect(socialNetwork: String)

    fun socialNetworkPost(socialNetwork: String, reason: String)

    fun tutorial(step: Int)

    /**
     * Keys are DTDReferralProperty values, not free strings.
     */
    fun referrer(utmData: Map<DTDReferralProperty, String>)

    /**
     * Placement and unit may be null; network and revenue are required.
     */
    fun adImpression(network: String, revenue: Double, placement: String?, unit: String?)

    /**
     * Returns directly, unlike the handler-based getters.
     */
    fun getCustomEventParamsCount(): Int

    fun startActivity()

    fun stopActivity()
}
