/*
 * Validates user card keys and values before they are set or unset. A key must be non-empty and at
 * most 64 characters long, and a value must not be empty or a NaN double. Unlike ValidatorRules,
 * an overlong key is refused rather than cut. validateSet bundles a passing pair into
 * ValidPeopleParameter. validateUnset keeps only the keys that pass and logs each one it drops.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys

/**
 * Checks of the user card calls. A refused call logs an error naming the public method and gives
 * null (or drops the key).
 */
internal object PeopleValidatorRules {
    private const val MAX_KEY_LENGTH = 64

    data class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    /**
     * The reserved marks hold Boolean values only.
     */
    fun validateReservedValueType(reservedKey: PeopleReservedKeys, value: PeopleParameter): Boolean =
        if (value is PeopleParameterBoolean) {
            true
        } else {
            Logger.error(
                "[User Card] The key [${reservedKey.value}] is reserved by the SDK," +
                        " its value must be of Boolean type!"
            )
            false
        }

    fun validateKey(methodName: String, key: String): String? {
        if (!Validator.notNullOrEmpty(methodName, "key", key)) return null
        // A key of 65 characters is refused and logged; a key of exactly 64 passes.
        if (key.length > MAX_KEY_LENGTH) {
            Logger.error(
                Validator.methodOccurred(methodName).plus("\n\t")
                    .plus("key [").plus(key)
                    .plus("] is longer than the max [").plus(MAX_KEY_LENGTH).plus("] permitted length!")
            )
            return null
        }
        return key
    }

    fun validateSet(methodName: String, key: String, value: PeopleParameter): ValidPeopleParameter? {
        // The key is checked first, so when the key is bad its error alone is logged and the value
        // is not examined.
        val validKey = validateKey(methodName, key) ?: return null
        return when {
            value is PeopleParameterEmpty -> {
                Logger.error(
                    Validator.methodOccurred(methodName).plus("\n\t")
                        .plus("value of the key [").plus(key).plus("] is nil!")
                )
                null
            }
            // Only doubles are checked for NaN; values of the other parameter types pass as they
            // are. The NaN log names the key as the argument.
            value is PeopleParameterDouble && !Validator.validateDoubleNAN(methodName, key, value.value) -> null
            else -> ValidPeopleParameter(validKey, value)
        }
    }

    /**
     * For example, the keys "a", "" and a 70-character key give only ["a"], with two errors
     * logged.
     */
    fun validateUnset(methodName: String, keys: List<String>): List<String> =
        keys.mapNotNull { validateKey(methodName, it) }
}
