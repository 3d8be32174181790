package com.eltenix.analytics.external.analytics

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.Core.analyticsObserver
import com.eltenix.analytics.internal.core.Core.getAnalyticsProxy
import com.eltenix.analytics.internal.core.Core.getPurchasesProxy
import com.eltenix.analytics.internal.logger.Logger

/**
 * Initialization and main API
 */
object DTDAnalytics {
    /**
     * Initialize Eltenix-sdk.
     *
     * @param appKey eltenix application key.
     * @param analyticsConfiguration [DTDAnalyticsConfiguration]
     */
    fun initialize(appKey: String, analyticsConfiguration: DTDAnalyticsConfiguration, context: Context) {
        Core.initialize(appKey, analyticsConfiguration, context)
    }

    /**
     * Initialize Eltenix-sdk.
     *
     * @param appKey eltenix application key.
     */
    fun initialize(appKey: String, context: Context) {
        // The default configuration is built fresh on each call, so nothing set on one instance
        // carries into a later initialization.
        Core.initialize(appKey, DTDAnalyticsConfiguration(), context)
    }

    /**
     *
     * Initialize Eltenix-sdk with AB Test configuration listener
     *
     * @param appKey eltenix application key.
     * @param analyticsConfiguration [DTDAnalyticsConfiguration]
     */
    fun initializeWithAbTest(
        appKey: String,
        analyticsConfiguration: DTDAnalyticsConfiguration,
        context: Context,
        abConfigListener: DTDRemoteConfigListener
    ) {
        Core.initialize(appKey, analyticsConfiguration, context, abConfigListener)
    }

    /**
     *
     * Initialize Eltenix-sdk with AB Test configuration listener
     *
     * @param appKey eltenix application key.
     */
    fun initializeWithAbTest(
        appKey: String,
        context: Context,
        abConfigListener: DTDRemoteConfigListener
    ) {
        // Same defaults as the plain initialize overload, plus the A/B test listener handed to
        // Core.
        Core.initialize(appKey, DTDAnalyticsConfiguration(), context, abConfigListener)
    }

    /**
     * Enables COPPA compliant mode.
     */
    fun coppaControlEnable() {
        // This only ever turns COPPA mode on; this object offers no call that passes false.
        Core.coppaCompliant = true
    }

    /**
     * Reads and writes go straight to Logger, so this level applies to the whole SDK, not to one
     * configuration.
     */
    var logLevel: DTDLogLevel
        /**
         * Fixes the JVM accessor names so Java callers use getLogLevel() and setLogLevel().
         */
        @JvmName("getLogLevel")
        get() {
            return Logger.getLogLevel()
        }
        @JvmName("setLogLevel")
        set(logLevel) {
            Logger.setLogLevel(logLevel)
        }

    /**
     * Sets the listener that receives the device identifiers.
     *
     * @param listener The listener that will be called with the identifiers
     */
    fun setIdentifiersListener(listener: DTDIdentifiersListener?) {
        // Forwards to addIdentifiersListener, so whether a null or an earlier listener is kept is
        // decided by the observer, not here.
        analyticsObserver.addIdentifiersListener(listener)
    }

    /**
     * This method set a callback, that would be called after sdk full initialization.
     * @param callback @nullable, function, that would be called
     */
    fun setInitializationCompleteCallback(callback: (() -> Unit)?) {
        analyticsObserver.setInitializationCallBack(callback)
    }

    /**
     * Sets a custom user ID.
     *
     * @param userId eltenix userID
     */
    fun setUserId(userId: String) {
        getAnalyticsProxy().setUserId(userId)
    }

    /**
     * Replaces the user ID [fromUserId] with [toUserId].
     */
    fun replaceUserId(
        fromUserId: String,
        toUserId: String
    ) {
        getAnalyticsProxy().replaceUserId(fromUserId, toUserId)
    }

    /**
     * Sets the current user level.
     *
     * @param currentLevel level
     */
    fun setCurrentLevel(currentLevel: Int) {
        getAnalyticsProxy().setCurrentLevel(currentLevel)
    }

    /**
     * Enables or disables tracking.
     *
     * @param value value
     */
    fun setTrackingAvailability(value: Boolean) {
        getAnalyticsProxy().setTrackingAvailability(value)
    }

    /**
     * Passes the device id to [block]
     */
    fun getDeviceId(block: (String) -> Unit) {
        // Getters hand their result to the callback instead of returning it, so callers must not
        // expect the value before the block runs.
        getAnalyticsProxy().getDeviceId(block)
    }

    fun getSdkVersion(block: (String) -> Unit) {
        getAnalyticsProxy().getSDKVersion(block)
    }

    fun getUserId(block: (String) -> Unit) {
        getAnalyticsProxy().getUserId(block)
    }

    /**
     * Return current user level
     */
    fun getCurrentLevel(block: (Int?) -> Unit) {
        getAnalyticsProxy().getCurrentLevel(block)
    }

    /**
     * Get current value of the tracking flag.
     */
    fun getTrackingAvailability(block: (Boolean) -> Unit) {
        getAnalyticsProxy().getTrackingAvailability(block)
    }

    /**
     * Get current value of obfuscatedAccountId.
     */
    fun getObfuscatedAccountId(block: (String) -> Unit) {
        getAnalyticsProxy().getObfuscatedAccountId(block)
    }

    /**
     * @param eventName  user-defined event name
     * @param customEventParameters custom event parameters
     */
    fun customEvent(
        eventName: String,
        customEventParameters: DTDCustomEventParameters
    ) {
        // Passes the current params map itself. Each later add builds a new map, so adding after
        // this call does not change what was sent.
        getAnalyticsProxy().customEvent(eventName, customEventParameters.params)
    }

    /**
     * @param eventName user-defined event name
     */
    fun customEvent(eventName: String) {
        // No parameters are sent as an empty map rather than null.
        getAnalyticsProxy().customEvent(eventName, mapOf())
    }

    /**
     * @param currencyName name
     * @param currencyAmount amount
     * @param source source identifier
     * @param type type of accrual
     */
    fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        type: DTDAccrualType
    ) {
        getAnalyticsProxy().currencyAccrual(currencyName, currencyAmount, source, type)
    }

    /**
     * @param purchaseId ID of bought in-app item
     * @param purchaseType internal in-app type
     * @param purchaseAmount amount of bought in-app items
     * @param purchasePrice price of in-app item
     * @param purchaseCurrency name
     */
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        purchasePrice: Int,
        purchaseCurrency: String
    ) {
        // A single price becomes a one-entry cost map, e.g. ("gold", 50) gives {"gold": 50}.
        val cost = mapOf(
            purchaseCurrency to purchasePrice
        )
        getAnalyticsProxy().virtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, cost)
    }

    /**
     * @param purchaseId ID of bought in-app item
     * @param purchaseType internal in-app type
     * @param purchaseAmount amount of bought in-app items
     * @param map prices of in-app item as a set of [currency_string_key: amount_as_integer]
     */
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        map: Map<String, Int>
    ) {
        getAnalyticsProxy().virtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, map)
    }

    /**
     * @param level new level of the user
     */
    fun levelUp(level: Int) {
        // A level-up without resources sends an empty map.
        getAnalyticsProxy().levelUp(level, mutableMapOf())
    }

    /**
     * @param level new level of the user
     * @param resource set of resources {string_resource_key: amount}
     */
    fun levelUp(
        level: Int,
        resource: Map<String, Long>
    ) {
        getAnalyticsProxy().levelUp(level, resource)
    }

    /**
     * @param balance user's balance, pass the resource name and its value to the function [string_key: amount_as_integer]
     */
    fun currentBalance(balance: Map<String, Long>) {
        getAnalyticsProxy().currentBalance(balance)
    }

    /**
     * @param eventName quest's id
     * @param parameters start event's properties
     */
    @JvmOverloads
    fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters = DTDStartProgressionEventParameters()
    ) {
        // Through @JvmOverloads, Java can pass only the name; the default parameters object is new
        // on each call.
        getAnalyticsProxy().startProgressionEvent(eventName, parameters)
    }

    /**
     * @param eventName quest's id
     * @param parameters finish event's properties
     */
    @JvmOverloads
    fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters = DTDFinishProgressionEventParameters()
    ) {
        getAnalyticsProxy().finishProgressionEvent(eventName, parameters)
    }

    /**
     * @param orderId transaction (order) identifier
     * @param price order price
     * @param productId purchase identifier
     * @param currencyCode alphabetic currency code according to the ISO 4217 standard
     */
    fun realCurrencyPayment(
        orderId: String, price: Double, productId: String, currencyCode: String
    ) {
        // Purchase events go through the purchases proxy, not the analytics proxy used by the
        // other events.
        getPurchasesProxy().realCurrencyPayment(
            orderId,
            price,
            productId,
            currencyCode
        )
    }

    /**
     *
     * @param orderId transaction (order) identifier
     * @param price order price
     * @param productId purchase identifier
     * @param currencyCode code according to the ISO 4217 standard
     */
    fun subscriptionPayment(
        orderId: String, price: Double, productId: String, currencyCode: String
    ) {
        getPurchasesProxy().subscriptionPayment(orderId, price, productId, currencyCode)
    }

    /**
     * The answer arrives only through the callback.
     */
    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        getPurchasesProxy().isRestoreTransactionHistoryRequired(block)
    }

    fun subscriptionHistory(purchaseList: List<String>) {
        getPurchasesProxy().subscriptionHistory(purchaseList)
    }

    /**
     * @param step tutorial step's number
     */
    fun tutorial(step: Int) {
        getAnalyticsProxy().tutorial(step)
    }

    /**
     * @param socialNetwork social network
     */
    fun socialNetworkConnect(socialNetwork: DTDSocialNetwork) {
        // Only the short code is sent, e.g. facebook sends "fb".
        getAnalyticsProxy().socialNetworkConnect(socialNetwork.name)
    }

    /**
     * @param socialNetwork social network
     * @param reason in-app social reason. For example, sharing of the reward for level-up
     */
    fun socialNetworkPost(socialNetwork: DTDSocialNetwork, reason: String) {
        getAnalyticsProxy().socialNetworkPost(socialNetwork.name, reason)
    }

    /**
     * @param utmData referral data of the user
     */
    fun referrer(
        utmData: Map<DTDReferralProperty, String>
    ) {
        getAnalyticsProxy().referrer(utmData)
    }

    /**
     * Send ad impression event
     */
    fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        // The placement and unit values may be null and are forwarded as they are.
        getAnalyticsProxy().adImpression(network, revenue, placement, unit)
    }

    fun sendBufferedEvents() {
        getAnalyticsProxy().sendBufferedEvents()
    }
}
