/*
 * Validates the arguments of the public analytics calls. Each validateX runs Validator checks in
 * order and returns null at the first failure. It then has Bounder cut the strings that are too
 * long: names to 64 characters, ids to 128 and values to 255. Resource maps pass through
 * validateResources, whose currency check shares one set of accepted names with
 * validateCurrencyAccrual. That makes the currency limit count across all calls through this
 * object. Some rules return new data objects; others change the caller's parameter object in place
 * and return it.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject

/**
 * The argument checks of the public calls. Each rule logs why it refuses a value and returns null;
 * names that are too long are cut with a warning, entries that fail are dropped from their map.
 */
internal object ValidatorRules {

    /**
     * These are Bounder limits: a longer string is cut with a warning, not refused.
     */
    private const val MAX_NAME_LENGTH = 64
    private const val MAX_ID_LENGTH = 128
    private const val MAX_VALUE_LENGTH = 255
    /**
     * Checked with equalStringLength; a currency code of any other length refuses the payment.
     */
    private const val CURRENCY_CODE_LENGTH = 3

    private val validator: IValidator = Validator
    private val bounder: IBounder = Bounder
    /**
     * Holds validCurrencies, the names accepted so far; isCurrencyAllowed locks on that set.
     */
    private val currencyValidator = CurrencyValidator()

    data class ReplaceUserIdData(val fromUserId: String, val toUserId: String)

    data class CustomEventData(val name: String, val params: Map<String, Any>)

    data class CurrencyAccrualData(val currencyName: String, val source: String)

    data class VirtualCurrencyPaymentData(
        val purchaseId: String,
        val purchaseType: String,
        val boundedResources: Map<String, Int>
    )

    data class FinishProgressionEventData(
        val eventName: String,
        val parameters: DTDFinishProgressionEventParameters
    )

    /**
     * Prefixes the text with Validator.methodOccurred, so every refusal names the public method.
     */
    private fun error(method: String, text: String) =
        Logger.error(Validator.methodOccurred(method).plus("\n\t").plus(text), null)

    /**
     * Only logs a warning; the caller has to stop the call itself.
     */
    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method execution was canceled!", null)
    }

    fun validateInitializeKey(appKey: String): String? =
        if (validator.notNullOrEmpty("Initialize", "appKey", appKey)) appKey else null

    /**
     * Returns a copy in which a level or a userId that does not pass is left out (null).
     */
    fun validateInitialize(config: DTDAnalyticsConfiguration): DTDAnalyticsConfiguration {
        // The fields below are reset on the clone, so a refused level or userId does not stop
        // initialization; only that field becomes null.
        val checked = config.clone()
        checked.currentLevel?.let {
            // A currentLevel of 0 or below fails this check and is dropped, while the rest of the
            // configuration is kept.
            if (!validator.inInterval("Initialize", "The currentLevel argument value", it, 1, Int.MAX_VALUE - 1)) {
                checked.currentLevel = null
            }
        }
        checked.userId?.let {
            // validateUserId only cuts, so a 200-character id comes back 128 characters long
            // rather than refused.
            checked.userId = validateUserId("Initialize", it)
        }
        return checked
    }

    /**
     * An empty userId is valid: it stands for the default user.
     */
    fun validateUserId(method: String, userId: String): String? =
        bounder.maxNotNullStringLength(method, "userId", userId, MAX_ID_LENGTH)

    fun validateReplaceUserId(method: String, fromUserId: String, toUserId: String): ReplaceUserIdData? {
        // An empty id is refused here, although validateUserId accepts one: both ids of a
        // replacement must be named. Both are checked for emptiness before either is cut.
        if (!validator.notNullOrEmpty(method, "fromUserId", fromUserId)) return null
        if (!validator.notNullOrEmpty(method, "toUserId", toUserId)) return null
        val from = validateUserId(method, fromUserId) ?: return null
        val to = validateUserId(method, toUserId) ?: return null
        return ReplaceUserIdData(from, to)
    }

    /**
     * Parameters with an empty key or a value of an unsupported type (or NaN) are dropped; the
     * event itself is refused only for an empty name.
     */
    fun validateCustomEvent(eventName: String, params: Map<String, Any>): CustomEventData? {
        val method = "customEvent"
        if (!validator.notNullOrEmpty(method, "eventName", eventName)) return null
        // Only the name can refuse the event; it is cut to 64 characters.
        val name = bounder.maxNotNullStringLength(method, "eventName", eventName, MAX_NAME_LENGTH)
        val validParams = LinkedHashMap<String, Any>()
        for ((key, value) in params) {
            // The checks run in order (empty key, unsupported type, NaN). The first one that fails
            // logs its reason and skips only that entry.
            if (!validator.notNullOrEmpty(method, "The parameter key", key)) continue
            if (!validator.validType(method, key, value)) continue
            if (value is Double && !validator.validateDoubleNAN(method, key, value)) continue
            // Keys are cut after they are checked, so two long keys that cut to the same string
            // share one entry, and the later value replaces the earlier one.
            val boundedKey = bounder.maxNotNullStringLength(method, "The parameter key", key, MAX_NAME_LENGTH)
            // String values are cut to 255 characters; values of the other accepted types are kept
            // as they are.
            validParams[boundedKey] = if (value is String) {
                bounder.maxNotNullStringLength(method, boundedKey, value, MAX_VALUE_LENGTH)
            } else {
                value
            }
        }
        // The map may be empty after filtering; the event is still returned.
        return CustomEventData(name, validParams)
    }

    fun validateCurrencyAccrual(currencyName: String, amount: Int, source: String): CurrencyAccrualData? {
        val method = "currencyAccrual"
        if (!validator.notNullOrEmpty(method, "currencyName", currencyName)) return null
        if (!validator.notNullOrEmpty(method, "source", source)) return null
        val name = bounder.maxNotNullStringLength(method, "currencyName", currencyName, MAX_NAME_LENGTH)
        // The limit is checked against the cut name, so names that differ only past the 64th
        // character count as one currency.
        if (!isCurrencyAllowed(method, name)) return null
        val boundedSource = bounder.maxNotNullStringLength(method, "source", source, MAX_NAME_LENGTH)
        return CurrencyAccrualData(name, boundedSource)
    }

    fun validateVirtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        amount: Int,
        resources: Map<String, Int>
    ): VirtualCurrencyPaymentData? {
        val method = "virtualCurrencyPayment"
        if (!validator.notNullOrEmpty(method, "purchaseId", purchaseId)) return null
        if (!validator.notNullOrEmpty(method, "purchaseType", purchaseType)) return null
        // An amount of 0 or below refuses the payment.
        if (!validator.inInterval(method, "purchaseAmount", amount, 1, Int.MAX_VALUE)) return null
        if (!validator.notNullOrEmpty(method, "resources", resources)) return null
        val boundedResources = validateResources(method, resources)
        // The payment is refused only when every resource was dropped; otherwise it goes on with
        // the entries that remain.
        if (boundedResources.isEmpty()) return null
        // The ids are cut only after all checks have passed.
        return VirtualCurrencyPaymentData(
            bounder.maxNotNullStringLength(method, "purchaseId", purchaseId, MAX_ID_LENGTH),
            bounder.maxNotNullStringLength(method, "purchaseType", purchaseType, MAX_NAME_LENGTH),
            boundedResources
        )
    }

    /**
     * Balances may be empty (a level-up without resources).
     */
    fun validateLevelUp(level: Int, balances: Map<String, Long>): Map<String, Long>? {
        val method = "levelUp"
        if (!validator.inInterval(method, "The level argument value", level, 1, Int.MAX_VALUE - 1)) return null
        // Unlike validateCurrentBalance, an empty result is returned as is, so the level-up goes
        // on without balances.
        return validateResources(method, balances)
    }

    fun validateCurrentBalance(balances: Map<String, Long>): Map<String, Long>? {
        val method = "currentBalance"
        if (!validator.notNullOrEmpty(method, "balance", balances)) return null
        // When filtering leaves no entries, the call is refused with null.
        return validateResources(method, balances).ifEmpty { null }
    }

    fun validateStartProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "startProgressionEvent"
        if (!validator.notNullOrEmpty(method, "eventName", eventName)) return null
        // Only source is changed, in place on the caller's object. A null source stays null, and
        // the same object is returned.
        parameters.source = bounder.maxStringLength(method, "source", parameters.source, MAX_NAME_LENGTH)
        return parameters
    }

    /**
     * The name is not cut: it must stay equal to the name the progression was started with.
     */
    fun validateFinishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ): FinishProgressionEventData? {
        val method = "finishProgressionEvent"
        if (!validator.notNullOrEmpty(method, "eventName", eventName)) return null
        // spent and earned are replaced in place by their filtered maps; dropped entries do not
        // refuse the event.
        parameters.spent = validateResources(method, parameters.spent)
        parameters.earned = validateResources(method, parameters.earned)
        return FinishProgressionEventData(eventName, parameters)
    }

    /**
     * The step is returned unchecked.
     */
    fun validateTutorial(step: Int): Int? = step

    fun validateSocialNetworkConnect(socialNetwork: String): String? {
        val method = "socialNetworkConnect"
        if (!validator.notNullOrEmpty(method, "socialNetwork", socialNetwork)) return null
        return bounder.maxNotNullStringLength(method, "socialNetwork", socialNetwork, MAX_NAME_LENGTH)
    }

    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPostData? {
        val method = "socialNetworkPost"
        if (!validator.notNullOrEmpty(method, "socialNetwork", socialNetwork)) return null
        if (!validator.notNullOrEmpty(method, "reason", reason)) return null
        // Both strings are cut to 64 characters, only after both have passed the emptiness check.
        return SocialNetworkPostData(
            bounder.maxNotNullStringLength(method, "socialNetwork", socialNetwork, MAX_NAME_LENGTH),
            bounder.maxNotNullStringLength(method, "reason", reason, MAX_NAME_LENGTH)
        )
    }

    /**
     * Entries with an empty value are dropped; nothing left refuses the call.
     */
    fun validateReferrer(utmData: Map<DTDReferralProperty, String>): Map<DTDReferralProperty, String>? {
        val method = "referrer"
        val result = LinkedHashMap<DTDReferralProperty, String>()
        for ((key, value) in utmData) {
            // The property's enum name is used as the argument name in the log.
            if (!validator.notNullOrEmpty(method, key.name, value)) continue
            result[key] = bounder.maxNotNullStringLength(method, key.name, value, MAX_VALUE_LENGTH)
        }
        // For example, {source: ""} logs the empty value, then logs "utmData is empty!" and
        // returns null.
        if (result.isEmpty()) {
            error(method, "utmData is empty!")
            return null
        }
        return result
    }

    fun validateAdImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ): ValidateAdImpressionData? {
        val method = "adImpression"
        if (!validator.notNullOrEmpty(method, "network", network)) return null
        if (!validator.inInterval(method, "revenue", revenue, 0.0, Double.MAX_VALUE)) return null
        // placement and unit may be null and stay null; only non-null strings are cut.
        return ValidateAdImpressionData(
            bounder.maxNotNullStringLength(method, "network", network, MAX_NAME_LENGTH),
            revenue,
            bounder.maxStringLength(method, "placement", placement, MAX_NAME_LENGTH),
            bounder.maxStringLength(method, "unit", unit, MAX_NAME_LENGTH)
        )
    }

    /**
     * The caller passes method, so several public calls share these checks and each logs under its
     * own name.
     */
    fun validatePayment(
        method: String,
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ): PaymentData? {
        if (!validator.notNullOrEmpty(method, "orderId", orderId)) return null
        if (!validator.inInterval(method, "price", price, 0.0, Double.MAX_VALUE)) return null
        if (!validator.notNullOrEmpty(method, "productId", productId)) return null
        if (!validator.notNullOrEmpty(method, "currencyCode", currencyCode)) return null
        // The currency code is checked only for length; it is neither cut nor changed.
        if (!validator.equalStringLength(method, "currencyCode", currencyCode, CURRENCY_CODE_LENGTH)) return null
        return PaymentData(
            bounder.maxNotNullStringLength(method, "orderId", orderId, MAX_ID_LENGTH),
            price,
            bounder.maxNotNullStringLength(method, "productId", productId, MAX_ID_LENGTH),
            currencyCode
        )
    }

    /**
     * Every purchase must be a JSON object that names its product.
     */
    fun validateSubscriptionHistory(purchaseList: List<String>): List<JSONObject>? {
        val method = "subscriptionHistory"
        // A null from the conversion refuses the whole list; a refusal at this step is not logged
        // here.
        val purchases = purchaseList.convertToJsonList(method) ?: return null
        // One empty object refuses the whole list, not just that entry.
        if (purchases.hasEmptyObj()) {
            error(method, "The purchase list contains an empty purchase.")
            return null
        }
        for (purchase in purchases) {
            // One purchase without a non-empty productId refuses the whole list.
            if (!purchase.hasRequiredKeys(method, "productId") || !purchase.notNullOrEmpty(method, "productId")) {
                return null
            }
        }
        return purchases
    }

    /**
     * value is returned unchanged, as a Number; a value outside the interval gives null.
     */
    fun validateWaitingValue(method: String, min: Double, value: Double): Number? =
        if (validator.inInterval(method, "value", value, min, Double.MAX_VALUE)) value else null

    /**
     * Drops entries with an empty or not permitted currency name and cuts long names.
     */
    private fun <T : Number> validateResources(method: String, resources: Map<String, T>): Map<String, T> {
        // LinkedHashMap keeps the caller's order of entries.
        val result = LinkedHashMap<String, T>()
        for ((key, value) in resources) {
            if (!validator.notNullOrEmpty(method, "The resource name", key)) continue
            // Names are cut before the currency check, so two long names that cut to the same
            // string share one entry, and the later value wins.
            val name = bounder.maxNotNullStringLength(method, "The resource name", key, MAX_NAME_LENGTH)
            if (!isCurrencyAllowed(method, name)) continue
            result[name] = value
        }
        return result
    }

    /**
     * The project allows at most numberOfCurrencies different currency names; names already seen
     * always pass.
     */
    private fun isCurrencyAllowed(method: String, name: String): Boolean {
        val currencies = currencyValidator.validCurrencies
        // The lock makes the contains, limit and add steps one unit, so two calls that go through
        // it cannot both see room under the limit and push past it.
        synchronized(currencies) {
            // A name that was accepted before passes even after the limit is reached.
            if (currencies.contains(name)) return true
            val limit = validator.numberOfCurrencies
            // A null limit means no cap. For example, with a limit of 2 and {gold, gems} already
            // accepted, "coins" is refused and "gold" passes.
            if (limit != null && currencies.size >= limit) {
                error(method, "The currency [$name] is not added: the limit of [$limit] currencies is reached!")
                return false
            }
            // A name is recorded as soon as it passes, even when a later step of the same call
            // refuses the event.
            currencies.add(name)
            return true
        }
    }
}
