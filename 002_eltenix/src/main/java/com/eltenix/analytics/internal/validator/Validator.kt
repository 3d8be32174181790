/*
 * Checks analytics method arguments. Each failed check logs a message that starts with the
 * methodOccurred prefix and returns false, so callers can stop at the first bad value. Range
 * checks go through inInterval, which compares the value and its bounds as the same boxed type and
 * leaves the min and max messages to isLess and isGreater. Exclusion checks read the mutable
 * excludedOptions map, which must be set before isExcluded can exclude anything.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

internal object Validator : IValidator {

    /**
     * Maps an event code to its excluded argument values; an empty list excludes the whole event,
     * and a null map excludes nothing.
     */
    override var excludedOptions: Map<String, List<Any>>? = null

    override var numberOfCurrencies: Long? = null

    /**
     * Only logs the below-minimum error with the argument and both numbers; the caller must return
     * false itself.
     */
    private fun isLess(
        argument: String,
        method: String,
        value: Number,
        min: Number
    ) = Logger.error(
        methodOccurred(method)
            .plus("\n\t")
            .plus(argument).plus(" [").plus(value)
            .plus("] is less than the min [")
            .plus(min)
            .plus("] permitted value!"),
        null
    )

    private fun isGreater(
        argument: String,
        method: String,
        value: Number,
        max: Number
    ) = Logger.error(
        methodOccurred(method)
            .plus("\n\t")
            .plus(argument)
            .plus(" [").plus(value)
            .plus("] is greater than the max [")
            .plus(max).plus("] permitted value!"),
        null
    )

    /**
     * Shared prefix for every error message here and in the JSON extension functions, so each log
     * line names the calling API method.
     */
    internal fun methodOccurred(methodName: String) =
        "In the $methodName method an error has occurred: "

    /**
     * Returns true when value lies within min..max inclusive, so values equal to a bound pass.
     * Each bound is cast to the value's own runtime type: value 5L with min 0L and max 10L is
     * checked, but a Float, Short or other Number falls to the else branch and passes unchecked.
     */
    override fun inInterval(
        method: String,
        argument: String,
        value: Number,
        min: Number,
        max: Number
    ): Boolean {
        return try {
            when (value) {
                is Double -> {
                    // Infinity and NaN are rejected first, since NaN compares false against every
                    // bound and would otherwise pass both range tests.
                    if (value.isInfinite() || value.isNaN()) {
                        Logger.error(
                            methodOccurred(method)
                                .plus("\n\t")
                                .plus(argument)
                                .plus(" is [")
                                .plus(value)
                                .plus("] not supported!"),
                            null
                        )
                        return false
                    } else if (value < (min as Double)) {
                        isLess(argument, method, value, min)
                        return false
                    } else if (value > (max as Double)) {
                        isGreater(argument, method, value, max)
                        return false
                    }
                    true
                }
                is Long -> {
                    if (value < (min as Long)) {
                        isLess(argument, method, value, min)
                        return false
                    } else if (value > (max as Long)) {
                        isGreater(argument, method, value, max)
                        return false
                    }
                    true
                }
                is Int -> {
                    if (value < (min as Int)) {
                        isLess(argument, method, value, min)
                        return false
                    } else if (value > (max as Int)) {
                        isGreater(argument, method, value, max)
                        return false
                    }
                    true
                }
                else -> return true
            }
        } catch (e: Exception) {
            // Bounds of another type than the value are not checked
            true
        }
    }

    /**
     * Only nullness is checked; any non-null value, including an empty string or collection,
     * returns true.
     */
    override fun <T : Any> notNull(
        method: String,
        argument: String,
        value: T?
    ): Boolean = if (value == null) {
        Logger.error(
            methodOccurred(method)
                .plus("\n\t")
                .plus(argument)
                .plus(" is nil!")
        )
        false
    } else {
        true
    }

    /**
     * Null and empty get separate messages; a blank string such as a single space counts as
     * non-empty and passes.
     */
    override fun notNullOrEmpty(
        method: String,
        argument: String,
        value: String?
    ): Boolean = if (value == null) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument).plus(" is nil!")
        )
        false
    } else if (value.isEmpty()) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument).plus(" is empty!")
        )
        false
    } else {
        true
    }

    /**
     * Same two-step check for maps; any map with at least one entry passes whatever its contents.
     */
    override fun notNullOrEmpty(
        method: String,
        argument: String,
        map: Map<String, Any>?
    ) = if (map == null) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument)
                .plus(" is nil!")
        )
        false
    } else if (map.isEmpty()) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument).plus(" is empty!")
        )
        false
    } else {
        true
    }

    /**
     * Accepts only the five listed boxed scalar types; Float, Short, Char, collections and JSON
     * objects get the type message.
     */
    override fun <T : Any> validType(
        method: String,
        argument: String,
        value: T?
    ): Boolean = if (value == null) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument).plus(" is nil!")
        )
        false
    } else if (value is Int || value is Double || value is String || value is Boolean || value is Long) {
        true
    } else {
        Logger.error(
            methodOccurred(method)
                .plus("\n\t")
                .plus(argument)
                .plus(" Parameter must be of valid type (Bool, Int, Long, Double, String)"),
            null
        )
        false
    }

    /**
     * A null flag counts as not excluded, so only an explicit true stops all events.
     */
    override fun isAllExcluded(excludedAll: Boolean?): Boolean {
        if (excludedAll != null && excludedAll) {
            Logger.info("All events are excluded by project configuration")
            return true
        }

        return false
    }

    /**
     * Looks up the event code and matches argument with List.contains, which uses equals, so an
     * Int 1 does not match a stored Long 1. A code absent from the map is never excluded.
     */
    override fun isExcluded(code: String, argument: Any?): Boolean {
        val eventArguments = excludedOptions?.get(code)

        if (eventArguments != null) {
            if (eventArguments.isEmpty()) {
                Logger.info("Event [".plus(code).plus("] is excluded by project configuration"))
                return true
            }

            if (eventArguments.contains(argument)) {
                Logger.info(
                    "Event [".plus(code).plus("] with ").plus(argument)
                        .plus(" argument is excluded by project configuration"),
                    null
                )
                return true
            }
        }

        return false
    }

    /**
     * Only NaN fails here; infinities pass, unlike in inInterval.
     */
    override fun validateDoubleNAN(
        method: String,
        argument: String,
        value: Double
    ): Boolean = if (value.isNaN()) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument)
                .plus(" \n\tParameter cannot be NAN.")
        )
        false
    } else {
        true
    }

    /**
     * A null value passes, so presence must be checked separately; with size 3, "USD" passes and
     * "US" fails.
     */
    override fun equalStringLength(
        method: String,
        argument: String,
        value: String?,
        size: Int
    ): Boolean = if (value != null && value.length != size) {
        Logger.error(
            methodOccurred(method).plus("\n\t")
                .plus(argument).plus("\n\tParameter [")
                .plus(value).plus("] length must be equal to [")
                .plus(size).plus("].")
        )
        false
    } else {
        true
    }
}
