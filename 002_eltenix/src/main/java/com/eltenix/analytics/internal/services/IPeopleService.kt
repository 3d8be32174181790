package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/**
 * Keeps the user card of the active user. The callbacks are set by the logic that turns the card
 * into people events.
 */
internal interface IPeopleService {
    var onGeneratePeopleEvent: ((Boolean) -> Unit)?
    var onFilledCustomParams: (() -> Unit)?
    var onClearedCard: (() -> Unit)?
    var peopleCardIsChanged: (() -> Unit)?

    val isNeedToSend: Boolean
    val isNeedToClear: Boolean

    fun getParameters(needFullCard: Boolean): MutableMap<String, PeopleParameter>
    fun clearChangedKeys()
    fun removeNulls()
    fun setValue(key: String, parameter: PeopleParameter)
    fun getValue(key: String, handler: (value: PeopleParameter?) -> Unit)
    fun increment(key: String, value: PeopleParameter)
    fun unset(properties: List<String>)
    fun clearUser()
    fun sendPeopleCard()
    fun clearCustomParams()
    fun getCustomKeyParamsCount(): Int
    fun generatePeopleEvent(needFullCard: Boolean)
    fun unmarkUpdated()
    fun unmarkCleared()
    fun removeInactiveUsers(users: List<User>)
}
