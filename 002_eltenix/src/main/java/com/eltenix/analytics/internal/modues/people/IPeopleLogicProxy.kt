package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * Entry point of the user card for the public API. Each call carries the public method's name,
 * which the error logs quote.
 */
internal interface IPeopleLogicProxy {
    fun initialize(peopleLogic: IPeopleLogic)
    fun setReservedValue(methodName: String, key: String, value: PeopleParameter)
    fun setValue(methodName: String, key: String, value: PeopleParameter)
    fun getValue(methodName: String, key: String, completionHandler: (PeopleParameter?) -> Unit)
    fun increment(methodName: String, key: String, value: PeopleParameter)
    fun unset(methodName: String, properties: List<String>)
    fun clearUser(methodName: String)
}
