/*
 * Records encoded analytics events per user and signals when enough have piled up. Each new event
 * is checked against the tracking flag and exclude configuration, stored, passed to the event
 * controller, and then counted against the project's request threshold. Reaching that threshold
 * invokes onFullStackAction, a callback assigned from outside.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator

internal class EventsService(
    val stateManager: IStateManager,
    private val eventController: IEventController,
    private val eventRepository: IRepository
) : IEventsService {

    private fun createEventForUser(event: IEncodable, user: User) {
        val activeProject = stateManager.activeProject
        if (!activeProject.trackingAvailable) {
            Logger.debug("Event [${event.code}] not created. Tracking is Disabled")
            return
        }

        //excluded all events
        if (Validator.isAllExcluded(activeProject.configuration.exclude?.all))
            return

        // The event is stored before the controller sees it and before counting, so the new event
        // is included in the threshold check.
        val eventObject = EventObject(code = event.code, eventJson = event.json, userId = user.idKey)
        eventRepository.insert(eventObject)
        Logger.info("Create a new event: $event")

        eventController.processEvent(eventObject)

        isFullStack(activeProject, user)
    }

    /**
     * Counts all of this user's stored events in memory. The test is >=, so with countForRequest
     * 10 the tenth event fires the callback, and so does each later one until events are deleted.
     */
    private fun isFullStack(activeProject: Project, user: User) {
        val countForRequest = activeProject.configuration.countForRequest
        val size = ArrayList(eventRepository
            .getAll(EventObject.columnsTypes) as List<EventObject>)
            .filter { it.userId == user.idKey }.size
        if (size >= countForRequest) {
            onFullStackAction?.invoke()
        }
    }

    override var onFullStackAction: (() -> Unit)? = null

    /**
     * Both overloads share createEventForUser; this one resolves the active user first.
     */
    override fun addEvent(event: IEncodable) {
        val user = stateManager.getActiveUser()
        createEventForUser(event, user)
    }

    override fun addEvent(event: IEncodable, forUser: User) {
        createEventForUser(event, forUser)
    }


    override fun removeAllEvents() {
        eventRepository.deleteAll()
    }

    override fun removeInactiveUsers(users: List<User>) {
        val userIds = users.map { it.idKey }

        val events = (eventRepository.getAll(EventObject.columnsTypes) as List<EventObject>)
            .filter { userIds.contains(it.userId) }
        // Each matching event becomes an _id parameter for the delete call.
        val eventsToRemove = events
            .map { EventParam("_id", SqlValue.Long(it.idKey)) }

        // No delete is issued when none of the listed users has events.
        if (eventsToRemove.isNotEmpty())
            eventRepository.delete(events, eventsToRemove, RemoverPattern.JEST_ONE)
    }
}
