/*
 * Validates people-property changes and lookups, then forwards them to an IPeopleLogic supplied
 * through initialize. Each public method wraps its work in QueueManager.runIncoming, so the checks
 * and the delegate call run inside that queued block rather than directly in the caller. Until
 * initialize has been called, every queued block logs an error and stops; getValue also reports
 * null. Reserved names found case-insensitively by PeopleReservedKeys are swapped for their
 * canonical value, and any key that Validator.isExcluded reports under "pl" is dropped.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

internal class PeopleLogicProxy : IPeopleLogicProxy {

    /**
     * Stays null until initialize is called; each queued block checks it through
     * validateInitialization.
     */
    private var peopleLogic: IPeopleLogic? = null

    private fun validateInitialization(methodName: String): Boolean {
        if (peopleLogic == null) {
            Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
            return false
        }
        return true
    }

    /**
     * Returns null to drop the change. The steps run in order: reserved lookup, reserved type
     * check, validateSet on the canonical key, then the exclusion test. For example, "CHEATER"
     * becomes "cheater" before it is validated.
     */
    private fun validateChanges(
        key: String,
        value: PeopleParameter,
        methodName: String
    ): PeopleValidatorRules.ValidPeopleParameter? {
        var keyNotReserved = key
        PeopleReservedKeys.contains(key)?.also {
            keyNotReserved = it.value
            // For a reserved key, a value of the wrong type stops the change before validateSet
            // runs.
            if (!PeopleValidatorRules.validateReservedValueType(it, value)) return null
        }

        val validated = PeopleValidatorRules.validateSet(
            methodName, key = keyNotReserved, value = value
        )

        // The exclusion test uses the canonical key, so an excluded reserved name is dropped
        // whatever casing the caller used.
        if (Validator.isExcluded("pl", keyNotReserved)) {
            return null
        }

        return validated
    }

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }

    /**
     * Unlike setValue, this skips the reserved-key mapping and the reserved type check. It
     * validates the key as given and tests exclusion on the validated key.
     */
    override fun setReservedValue(
        methodName: String,
        key: String,
        value: PeopleParameter
    ) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validated = PeopleValidatorRules.validateSet(methodName, key, value)
                ?: return@runIncoming

            if (Validator.isExcluded("pl", validated.key)) return@runIncoming
            peopleLogic?.setValue(key = validated.key, value = validated.peopleParameter)
        }
    }

    override fun setValue(
        methodName: String,
        key: String,
        value: PeopleParameter
    ) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validated = validateChanges(key, value, methodName) ?: return@runIncoming
            peopleLogic?.setValue(key = validated.key, value = validated.peopleParameter)
        }
    }

    override fun getValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {
        QueueManager.runIncoming {
            // The completion handler always gets an answer: null when the SDK is not initialized
            // or the key fails validation.
            if (!validateInitialization(methodName)) {
                completionHandler(null)
                return@runIncoming
            }
            val validatedKey = PeopleValidatorRules.validateKey(methodName, key = key)
            if (validatedKey == null) {
                completionHandler(null)
                return@runIncoming
            }

            var keyNotReserved = validatedKey

            // Reads use the same canonical reserved name that writes store under, so "Tester"
            // reads "tester".
            PeopleReservedKeys.contains(validatedKey)?.also {
                keyNotReserved = it.value
            }

            peopleLogic?.getValue(keyNotReserved, completionHandler)
        }
    }

    override fun increment(
        methodName: String,
        key: String,
        value: PeopleParameter
    ) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validated = validateChanges(key, value, methodName) ?: return@runIncoming
            peopleLogic?.increment(key = validated.key, value = validated.peopleParameter)
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            // Reserved names are mapped before validation, so ["Tester", "level"] becomes
            // ["tester", "level"].
            val converted = properties.map { PeopleReservedKeys.contains(it)?.value ?: it }

            val validated = PeopleValidatorRules
                .validateUnset(methodName, keys = converted).filter {
                    Validator.isExcluded("pl", it).not()
                }

            // When every key fails validation or is excluded, the delegate's unset is not called
            // at all.
            if (validated.isEmpty()) return@runIncoming
            peopleLogic?.unset(validated)
        }
    }

    /**
     * Needs only initialization; no key or value checks apply.
     */
    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            peopleLogic?.clearUser()
        }
    }
}
