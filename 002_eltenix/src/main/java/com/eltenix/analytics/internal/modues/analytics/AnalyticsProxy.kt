/*
 * Forwards the SDK's public analytics calls to an IAnalytics implementation that initialize
 * supplies. Each call is wrapped in QueueManager.runIncoming. Event methods first pass their
 * arguments through ValidatorRules and drop the call when it returns null. They then forward only
 * if Validator.isExcluded does not report the event key. While no implementation is set, queued
 * methods log a not-initialized error, and getters still answer their callback with a fallback
 * value. Lifecycle foreground and background callbacks map to startActivity and stopActivity, and
 * the test proxy and custom URLs are read and written straight on API.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsProxy : IAnalyticsProxy {

    /**
     * Stays null until initialize runs. Each queued block reads it when the block executes, not
     * when the public method was called.
     */
    internal var analyticsLogic: IAnalytics? = null

    /**
     * Only logs an error and returns, so the calling block ends without forwarding anything and
     * without throwing.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Registered in initialize. Both callbacks use a safe call, so while analyticsLogic is null
     * they queue a block that does nothing and log no error.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming {
                analyticsLogic?.startActivity()
            }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming {
                analyticsLogic?.stopActivity()
            }
        }
    }

    /**
     * The logic is stored before the listener is registered, so a lifecycle callback delivered
     * during registration already finds a non-null analyticsLogic.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun setUserId(newUserId: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val methodName = "SetUserId"
                // Returns the accepted id, or null, which cancels the call with a notice instead
                // of forwarding it.
                val validUserId = ValidatorRules.validateUserId(methodName, newUserId)

                if (validUserId != null) {
                    it.setUserId(validUserId)
                } else {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled(methodName)
                }
            } ?: validateInitialization("SetUserId")
        }
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val methodName = "replaceUserId"
                // On a null validation result, return@let leaves only the let block. Let then
                // yields Unit, not null, so the Elvis after it does not also log the
                // not-initialized error.
                val validResult = ValidatorRules.validateReplaceUserId(methodName, fromUserId, toUserId) ?: run {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled(methodName)
                    return@let
                }

                it.replaceUserId(validResult.fromUserId, validResult.toUserId)
            } ?: validateInitialization("replaceUserId")
        }
    }

    override fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming {
            val analytics = analyticsLogic
            if (analytics != null) {
                val methodName = "SetCurrentLevel"
                // A level is forwarded only when inInterval accepts it against the bounds 1 and
                // Int.MAX_VALUE - 1. For example, 0 or any negative level is cancelled with a
                // notice.
                if (Validator.inInterval(methodName, "The level argument value", currentLevel, 1, Int.MAX_VALUE - 1)) {
                    analytics.setCurrentLevel(currentLevel)
                } else {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled(methodName)
                }
            } else {
                validateInitialization("setCurrentLevel")
            }
        }
    }

    override fun setTrackingAvailability(value: Boolean) {
        QueueManager.runIncoming {
            // The Elvis branch logs the error when analyticsLogic is null and nothing is
            // forwarded.
            analyticsLogic?.setTrackingAvailability(value) ?: run {
                validateInitialization("setTrackingAvailability")
            }
        }
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getDeviceId(completionHandler) ?: run {
                // The callback is answered with an empty string before the error is logged, so a
                // caller waiting on it still receives a value when the SDK is not set up.
                completionHandler("")
                validateInitialization("getDeviceId")
            }
        }
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getSDKVersion(completionHandler) ?: run {
                completionHandler("")
                validateInitialization("getSDKVersion")
            }
        }
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getUserId(completionHandler) ?: run {
                completionHandler("")
                validateInitialization("getUserId")
            }
        }
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getCurrentLevel(completionHandler) ?: run {
                // Zero is the fallback level reported before initialization.
                completionHandler(0)
                validateInitialization("getCurrentLevel")
            }
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getObfuscatedAccountId(completionHandler) ?: run {
                completionHandler("")
                validateInitialization("getObfuscatedAccountId")
            }
        }
    }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getTrackingAvailability(completionHandler) ?: run {
                // Before initialization, tracking is reported as available (true) rather than
                // disabled.
                completionHandler(true)
                validateInitialization("getTrackingAvailability")
            }
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // When validation fails, nothing is forwarded. The let block ends in an if without
                // else, so it yields Unit and the initialization error is not logged. The
                // exclusion check uses the raw eventName, while the forwarded name and params come
                // from the validated result.
                val result = ValidatorRules.validateCustomEvent(eventName, parameters) ?: return@let
                if (!Validator.isExcluded("ce", eventName)) {
                    it.customEvent(result.name, result.params)
                }
            } ?: validateInitialization("customEvent")
        }
    }

    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Only the name and source come from the validation result. The caller's
                // currencyAmount is passed on unchanged, and the exclusion check is keyed on the
                // raw source.
                val result = ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source) ?: return@let
                if (!Validator.isExcluded("ca", source)) {
                    it.currencyAccrual(result.currencyName, currencyAmount, result.source, accrualType)
                }
            } ?: validateInitialization("currencyAccrual")
        }
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Resources are copied with toMap inside the queued block before validation. The
                // raw purchaseId keys the exclusion check, while the forwarded ids and
                // boundedResources come from the result.
                val result = ValidatorRules.validateVirtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, resources.toMap()) ?: return@let
                if (!Validator.isExcluded("vp", purchaseId)) {
                    it.virtualCurrencyPayment(result.purchaseId, result.purchaseType, purchaseAmount, result.boundedResources)
                }
            } ?: validateInitialization("virtualCurrencyPayment")
        }
    }

    override fun levelUp(level: Int, balances: Map<String, Long>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Validation runs before the exclusion check, which is given no event value. A
                // null result forwards nothing, and this method itself posts no cancellation
                // notice.
                val result = ValidatorRules.validateLevelUp(level, balances.toMap())
                if (!Validator.isExcluded("lu", null)) {
                    result?.let { result -> it.levelUp(level, result) }
                }
            } ?: validateInitialization("levelUp")
        }
    }

    override fun currentBalance(balances: Map<String, Long>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Unlike levelUp, the caller's map is passed to the validator without a toMap
                // copy.
                val result = ValidatorRules.validateCurrentBalance(balances)
                if (!Validator.isExcluded("cb", null)) {
                    result?.let { result -> it.currentBalance(result) }
                }
            } ?: validateInitialization("currentBalance")
        }
    }

    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // The validator receives parameters.clone() rather than the caller's object. The
                // original eventName is forwarded with the validated parameters.
                val result = ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone()) ?: return@let
                if (!Validator.isExcluded("pe", eventName)) {
                    it.startProgressionEvent(eventName, result)
                }
            } ?: validateInitialization("startProgressionEvent")
        }
    }

    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Unlike the start event, both the event name and the parameters forwarded here
                // come from the validation result.
                val result = ValidatorRules.validateFinishProgressionEvent(eventName, parameters.clone()) ?: return@let
                if (!Validator.isExcluded("pe", eventName)) {
                    it.finishProgressionEvent(result.eventName, result.parameters)
                }
            } ?: validateInitialization("finishProgressionEvent")
        }
    }

    override fun tutorial(step: Int) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val result = ValidatorRules.validateTutorial(step) ?: return@let
                // The exclusion check is keyed on the validated step, not on the raw argument.
                if (!Validator.isExcluded("tr", result)) {
                    it.tutorial(result)
                }
            } ?: validateInitialization("tutorial")
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val result = ValidatorRules.validateSocialNetworkConnect(socialNetwork) ?: return@let
                // Both the exclusion check and the forwarded network name use the validated value.
                if (!Validator.isExcluded("sc", result)) {
                    it.socialNetworkConnect(result)
                }
            } ?: validateInitialization("socialNetworkConnect")
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val result = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason) ?: return@let
                // The whole validated result is handed to the exclusion check, and its name and
                // reason fields are forwarded.
                if (!Validator.isExcluded("sp", result)) {
                    it.socialNetworkPost(result.name, result.reason)
                }
            } ?: validateInitialization("socialNetworkPost")
        }
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val result = ValidatorRules.validateReferrer(utmData) ?: return@let
                // The exclusion check is given no value here, so it decides on the event key
                // alone.
                if (!Validator.isExcluded("rf", null)) {
                    it.referrer(result)
                }
            } ?: validateInitialization("referrer")
        }
    }

    override fun adImpression(network: String, revenue: Double, placement: String?, unit: String?) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                val result = ValidatorRules.validateAdImpression(network, revenue, placement, unit) ?: return@let
                // The validated network, revenue, placement and unit are forwarded, with null
                // placement or unit left to the validator to handle.
                if (!Validator.isExcluded("adrv", null)) {
                    it.adImpression(result.network, result.revenue, result.placement, result.unit)
                }
            } ?: validateInitialization("adImpression")
        }
    }

    override fun sendBufferedEvents() {
        QueueManager.runIncoming {
            // The Elvis fires only when analyticsLogic is null, assuming the forwarded call
            // returns Unit.
            analyticsLogic?.sendBufferedEvents() ?: validateInitialization("sendBufferedEvents")
        }
    }

    /**
     * Runs on the caller's thread with no queueing. When uninitialized, it returns
     * eventParamsCount from the object ConfigEntry.setDefaultConfiguration returns.
     */
    override fun getCustomEventParamsCount(): Int =
        analyticsLogic?.getCustomEventParamsCount() ?: ConfigEntry.setDefaultConfiguration().eventParamsCount

    /**
     * Unlike the event methods, activity start and stop do nothing when the logic is missing and
     * log no error.
     */
    override fun startActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.stopActivity()
        }
    }

    /**
     * These URL accessors bypass both the queue and the initialization check. They read or assign
     * the API fields immediately on the calling thread, whether or not initialize has run.
     */
    override fun getProxyUrl(completionHandler: (String) -> Unit) {
        completionHandler(API.TEST_PROXY_URL)
    }

    override fun setProxyUrl(value: String) {
        API.TEST_PROXY_URL = value
    }

    override fun getCustomUrl(completionHandler: (String) -> Unit) {
        completionHandler(API.TEST_CUSTOM_URL)
    }

    override fun setCustomUrl(value: String) {
        API.TEST_CUSTOM_URL = value
    }
}
