package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable

internal interface IEventsService {

    /**
     * Called when a user's stored events reach the configured count for a request.
     */
    var onFullStackAction: (() -> Unit)?

    fun addEvent(event: IEncodable)

    fun addEvent(event: IEncodable, forUser: User)

    fun removeAllEvents()

    fun removeInactiveUsers(users: List<User>)
}
