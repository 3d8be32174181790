package com.eltenix.analytics.external.people

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys

/**
 * Each call passes its own name as the first argument to the people proxy, along with the key and
 * a typed parameter wrapper. Cheater and tester go through setReservedValue with reserved keys,
 * while set uses caller-supplied keys via setValue.
 */
object DTDUserCard {
    /**
     * Sets whether the user is marked as a cheater.
     */
    fun setCheater(cheater: Boolean) =
        Core.getInstance().peopleProxy.setReservedValue(
            "setCheater",
            PeopleReservedKeys.Cheater.value,
            PeopleParameterBoolean(cheater)
        )

    /**
     * Sets whether the user should be marked as a tester.
     */
    fun setTester(tester: Boolean) =
        Core.getInstance().peopleProxy.setReservedValue(
            "setTester",
            PeopleReservedKeys.Tester.value,
            PeopleParameterBoolean(tester)
        )

    /**
     * Sets a String value for the specified key in the user's card.
     */
    fun set(key: String, value: String) =
        Core.getInstance().peopleProxy.setValue("set", key, PeopleParameterString(value))

    /**
     * Sets a boolean value for the specified key in the user's card.
     */
    fun set(key: String, value: Boolean) =
        Core.getInstance().peopleProxy.setValue("set", key, PeopleParameterBoolean(value))

    /**
     * Sets a long value for the specified key in the user's card.
     */
    fun set(key: String, value: Long) =
        Core.getInstance().peopleProxy.setValue("set", key, PeopleParameterLong(value))

    /**
     * Sets a double value for the specified key in the user's card.
     */
    fun set(key: String, value: Double) =
        Core.getInstance().peopleProxy.setValue("set", key, PeopleParameterDouble(value))

    /**
     * Tries to get property of the user card
     */
    fun getValue(key: String, handler: (value: Any?) -> Unit) {
        // The adapter unwraps the typed parameter, so the handler receives a plain String, Long,
        // Double, Boolean or null.
        val valueAdapter = PeopleValueAdapter(handler)
        // The value reaches the handler only through the adapter; getValue returns nothing itself.
        Core.getInstance().peopleProxy.getValue("getValue", key, valueAdapter)
    }

    /**
     * Removes the given property from the custom user profile.
     */
    fun unset(property: String) =
        Core.getInstance().peopleProxy.unset("unset", listOf(property))

    /**
     * Removes the given properties from the custom user profile.
     */
    fun unset(property: List<String>) =
        Core.getInstance().peopleProxy.unset("unset", property)

    /**
     * Increments the long value for the specified key in the user's card.
     */
    fun increment(key: String, value: Long) =
        Core.getInstance().peopleProxy.increment(
            "increment",
            key,
            PeopleParameterLong(value)
        )

    /**
     * Increments the double value for the specified key in the user's card.
     */
    fun increment(key: String, value: Double) =
        Core.getInstance().peopleProxy.increment(
            "increment",
            key,
            PeopleParameterDouble(value)
        )

    /**
     * Clear User card
     */
    fun clearUser() =
        Core.getInstance().peopleProxy.clearUser("clearUser")
}
