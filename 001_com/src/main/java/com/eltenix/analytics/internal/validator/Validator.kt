/*
 * A singleton of argument checks, each of which logs through Logger and returns a Boolean so
 * callers can decide whether to continue. Every error message starts with the text from
 * methodOccurred, naming the calling method, followed by a tab-indented line about the argument.
 * Most checks return true for acceptable input and false after logging an error. isAllExcluded and
 * isExcluded work the other way: they return true, logging at info level, when an event should be
 * skipped. isExcluded reads excludedOptions, a mutable shared field set from outside, and excludes
 * nothing while it is null.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

object Validator : IValidator {

    /**
     * Maps an event code to the argument values excluded for it; an empty list excludes the whole
     * event, as isExcluded shows.
     */
    override var excludedOptions: Map<String, List<Any?>>? = null

    override var numberOfCurrencies: Long? = null

    private fun isLess(argument: String, method: String, number: Number, min: Number) {
        Logger.error("${methodOccurred(method)}\n\t$argument [$number] is less than the min [$min] permitted value!")
    }

    private fun isGreater(argument: String, method: String, number: Number, max: Number) {
        Logger.error("${methodOccurred(method)}\n\t$argument [$number] is greater than the max [$max] permitted value!")
    }

    /**
     * Picks the branch by the runtime type of value and casts min and max to that same type, so
     * bounds must be boxed alike. For example, an Int value 5 with bounds 1 and 10 returns true,
     * while 0 logs through isLess. Other Number types such as Float or Short return true
     * unchecked. Doubles reject infinity and NaN before any bound is compared.
     */
    override fun inInterval(method: String, argument: String, value: Number, min: Number, max: Number): Boolean {
        return try {
            when (value) {
                is Double -> {
                    val doubleValue = value.toDouble()
                    if (doubleValue.isInfinite() || doubleValue.isNaN()) {
                        Logger.error("${methodOccurred(method)}\n\t$argument is [$value] not supported!")
                        false
                    } else if (value.toDouble() < min as Double) {
                        isLess(argument, method, value, min)
                        false
                    } else if (value.toDouble() > max as Double) {
                        isGreater(argument, method, value, max)
                        false
                    } else {
                        true
                    }
                }
                is Long -> if (value.toLong() < min as Long) {
                    isLess(argument, method, value, min)
                    false
                } else if (value.toLong() > max as Long) {
                    isGreater(argument, method, value, max)
                    false
                } else {
                    true
                }
                is Int -> if (value.toInt() < min as Int) {
                    isLess(argument, method, value, min)
                    false
                } else if (value.toInt() > max as Int) {
                    isGreater(argument, method, value, max)
                    false
                } else {
                    true
                }
                else -> true
            }
        } catch (ignored: Exception) {
            // Bounds of a type other than the value's are not checked
            true
        }
    }

    /**
     * Shared prefix for every error message here; for example "login" yields "In the login method
     * an error has occurred: ".
     */
    internal fun methodOccurred(methodName: String) = "In the $methodName method an error has occurred: "

    override fun <T> notNull(method: String, argument: String, value: T?): Boolean {
        return if (value == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            false
        } else {
            true
        }
    }

    /**
     * Null is tested before emptiness, so each call logs at most one message; a whitespace-only
     * string passes because only isEmpty is checked.
     */
    override fun notNullOrEmpty(method: String, argument: String, value: String?): Boolean {
        return when {
            value == null -> {
                Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
                false
            }
            value.isEmpty() -> {
                Logger.error("${methodOccurred(method)}\n\t$argument is empty!")
                false
            }
            else -> true
        }
    }

    override fun notNullOrEmpty(method: String, argument: String, map: Map<String, Any?>?): Boolean {
        return if (map == null) {
            Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
            false
        } else {
            if (!map.isEmpty()) true else {
                Logger.error("${methodOccurred(method)}\n\t$argument is empty!")
                false
            }
        }
    }

    /**
     * Accepts only Int, Double, String, Boolean and Long; for example a Float or a List logs the
     * type error and returns false.
     */
    override fun <T> validType(method: String, argument: String, value: T?): Boolean {
        return when {
            value == null -> {
                Logger.error("${methodOccurred(method)}\n\t$argument is nil!")
                return false
            }
            value is Int -> true
            value is Double -> true
            value is String -> true
            value is Boolean -> true
            value is Long -> true
            else -> {
                Logger.error("${methodOccurred(method)}\n\t$argument Parameter must be of valid type (Bool, Int, Long, Double, String)")
                return false
            }
        }
    }

    /**
     * Returns true only when excludedAll is explicitly true; null is treated like false.
     */
    override fun isAllExcluded(excludedAll: Boolean?): Boolean {
        return if (excludedAll != null && excludedAll) {
            Logger.info("All events are excluded by project configuration")
            true
        } else {
            false
        }
    }

    /**
     * Returns false whenever excludedOptions is null or has no entry for code. contains compares
     * with equals, so the argument must match the stored element's type; for example a Long 5 does
     * not match an Int 5.
     */
    override fun isExcluded(code: String, argument: Any?): Boolean {
        excludedOptions?.get(code)?.let {
            if (it.isEmpty()) {
                Logger.info("Event [$code] is excluded by project configuration")
                return true
            } else if (it.contains(argument)) {
                Logger.info("Event [$code] with $argument argument is excluded by project configuration")
                return true
            }
        }
        return false
    }

    /**
     * Only NaN fails here; infinities pass, unlike the Double branch of inInterval.
     */
    override fun validateDoubleNAN(method: String, argument: String, value: Double): Boolean {
        return if (!value.isNaN()) {
            true
        } else {
            Logger.error("${methodOccurred(method)}\n\t$argument \n\tParameter cannot be NAN.")
            false
        }
    }

    /**
     * A null value passes; only non-null strings are length-checked. For example, "USD" with size
     * 3 passes and "US" fails.
     */
    override fun equalStringLength(method: String, argument: String, value: String?, size: Int): Boolean {
        return if (value != null) {
            if (value.length != size) {
                Logger.error("${methodOccurred(method)}\n\t$argument\n\tParameter [$value] length must be equal to [$size].")
                false
            } else {
                true
            }
        } else {
            true
        }
    }
}
