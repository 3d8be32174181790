package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * User card logic behind the proxy; it receives keys and values already validated.
 */
internal interface IPeopleLogic {
    fun prepareCallBacks()
    fun setValue(key: String, value: PeopleParameter)
    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)
    fun increment(key: String, value: PeopleParameter)
    fun unset(properties: List<String>)
    fun clearUser()
}
