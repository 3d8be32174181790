/*
 * Each check takes the public method's name and the argument's name for its log line, and returns
 * true when the value passes. The two mutable properties are project settings that the checks
 * read. ValidatorRules uses numberOfCurrencies as its limit on distinct currency names, where null
 * means no limit.
 */
package com.eltenix.analytics.internal.validator

/**
 * Checks that log each refusal and answer false; the rules in ValidatorRules are built on them.
 */
internal interface IValidator {

    var excludedOptions: Map<String, List<Any>>?

    var numberOfCurrencies: Long?

    fun inInterval(method: String, argument: String, value: Number, min: Number, max: Number): Boolean

    fun <T : Any> notNull(method: String, argument: String, value: T?): Boolean

    fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean

    fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any>?): Boolean

    fun <T : Any> validType(method: String, argument: String, value: T?): Boolean

    fun isAllExcluded(excludedAll: Boolean?): Boolean

    fun isExcluded(code: String, argument: Any?): Boolean

    fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean

    fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean
}
