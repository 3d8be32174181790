/*
 * Turns push-notification callbacks into analytics events. Each method builds a token, received or
 * opened event and attaches the current session id only when activityService reports a valid
 * session. Otherwise the event's session id is null. The event goes into eventsService, and then
 * Core.analyticsProxy is asked to send buffered events straight away. Both services are taken from
 * the factory once, at construction.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.push.PushOpened
import com.eltenix.analytics.internal.domain.events.push.PushReceived
import com.eltenix.analytics.internal.domain.events.push.PushToken
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService

internal class MessagingLogic(servicesFactory: IServicesFactory) : IMessaging {

    private val eventsService: IEventsService = servicesFactory.eventsService
    private val activityService: IActivityService = servicesFactory.activityService

    override fun pushToken(token: String, isAllowed: Boolean) {
        // Example: with no valid session, the event is built with sessionId null whatever
        // activityService.sessionId holds.
        val pushToken = PushToken(
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            token = token,
            isAllowed = isAllowed
        )
        // Added before sendBufferedEvents is called, so the new event is already in the buffer
        // when sending is requested.
        eventsService.addEvent(pushToken)
        Core.analyticsProxy.sendBufferedEvents()
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        val pushReceive = PushReceived(
            timestamp = timestamp,
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            pushId = pushId
        )
        eventsService.addEvent(pushReceive)
        Core.analyticsProxy.sendBufferedEvents()
    }

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        val pushOpened = PushOpened(
            timestamp = timestamp,
            sessionId = if (activityService.isValidSession()) activityService.sessionId else null,
            pushId = pushId,
            button = button
        )
        eventsService.addEvent(pushOpened)
        Core.analyticsProxy.sendBufferedEvents()
    }
}
