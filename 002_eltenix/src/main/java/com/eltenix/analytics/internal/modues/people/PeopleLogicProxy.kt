/*
 * Guards the people (user property) API. Each public call first checks that an IPeopleLogic has
 * been supplied through initialize. It then validates the key and value, maps reserved keys to
 * their internal names and drops keys excluded under the "pl" category. Only then does it forward
 * to IPeopleLogic. All work runs inside blocks passed to QueueManager.runIncoming. Calls made
 * before initialize only log an error, and getValue then answers null.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

internal class PeopleLogicProxy : IPeopleLogicProxy {

    /**
     * Stays null until initialize is called, and every operation tests it through
     * validateInitialization.
     */
    private var peopleLogic: IPeopleLogic? = null

    private fun validateInitialization(method: String): Boolean = if (peopleLogic == null) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
        false
    } else
        true

    /**
     * Returns null in three cases: a reserved key's value has the wrong type, validateSet rejects
     * the pair, or the resulting key is excluded. A reserved key such as "TESTER" is matched
     * case-insensitively and replaced by "tester" before validation.
     */
    private fun validateChanges(
        key: String,
        value: PeopleParameter,
        methodName: String
    ): PeopleValidatorRules.ValidPeopleParameter? {
        var currentKey = key
        PeopleReservedKeys.contains(currentKey)?.also { reservedKey ->
            currentKey = reservedKey.value
            if (!PeopleValidatorRules.validateReservedValueType(reservedKey, value))
                return null
        }
        // The return inside also leaves validateChanges itself, so an excluded key yields null
        // even when validateSet accepted it.
        return PeopleValidatorRules.validateSet(methodName, currentKey, value).also {
            if (Validator.isExcluded("pl", currentKey))
                return null
        }
    }

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }


    /**
     * Unlike setValue, this does not look the key up in PeopleReservedKeys, so the key is
     * validated and stored exactly as given.
     */
    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName))
                return@runIncoming

            val validation = PeopleValidatorRules.validateSet(methodName, key, value)
            if (validation?.key == null || Validator.isExcluded(
                    "pl",
                    validation.key
                )
            )
                return@runIncoming

            peopleLogic?.setValue(validation.key, validation.peopleParameter)
        }
    }

    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName))
                return@runIncoming

            val validation = validateChanges(key, value, methodName)
            if (validation?.key == null)
                return@runIncoming

            peopleLogic?.setValue(validation.key, validation.peopleParameter)
        }
    }

    override fun getValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) {
                completionHandler(null)
                return@runIncoming
            }

            // A key that fails validation still answers the handler with null, so the caller is
            // not left without a callback.
            val validKey = PeopleValidatorRules.validateKey(methodName, key)
            if (validKey == null) {
                completionHandler(null)
                return@runIncoming
            }

            validKey.let {
                // Reserved keys are read under their internal name; for example, "Cheater" is read
                // as "cheater". The return keeps the plain lookup below from running a second
                // time.
                PeopleReservedKeys.contains(it)?.also { internalKey ->
                    // send SDK internal value
                    peopleLogic?.getValue(internalKey.value, completionHandler)
                    return@runIncoming
                }
            }

            // easy case
            validKey.let { peopleLogic?.getValue(it, completionHandler) }
        }
    }

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName))
                return@runIncoming

            // Uses the same reserved-key mapping and exclusion filter as setValue, so the
            // increment targets the internal key name.
            val validation = validateChanges(key, value, methodName)
            validation?.also {
                peopleLogic?.increment(it.key, it.peopleParameter)
            }
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName))
                return@runIncoming

            // replace reserved keys with their internal names
            val keys = mutableListOf<String>()
            // For example, ["Tester", "level"] becomes ["tester", "level"] before validateUnset
            // and the exclusion filter run.
            properties.forEach { key ->
                PeopleReservedKeys.contains(key)?.also {
                    keys.add(it.value)
                } ?: keys.add(key)
            }
            val validation = PeopleValidatorRules.validateUnset(methodName, keys)
                .filter { !Validator.isExcluded("pl", it) }
            // Nothing is forwarded when every key was rejected or excluded.
            if (validation.isEmpty())
                return@runIncoming

            peopleLogic?.unset(validation)
        }
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName))
                return@runIncoming

            // Only the initialization check applies here, since there is no key or value to
            // validate.
            peopleLogic?.clearUser()
        }
    }
}
