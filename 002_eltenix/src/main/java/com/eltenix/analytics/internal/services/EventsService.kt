/*
 * Stores analytics events for a user and tells listeners when that user has enough stored events
 * to send. Each new event is checked against the active project, inserted into the repository,
 * passed to the event controller and then counted. The service also deletes stored events in bulk
 * or for a given list of users.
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

    /**
     * Called after an insert once the user's stored events reach the project's countForRequest; if
     * it is null, nothing happens.
     */
    override var onFullStackAction: (() -> Unit)? = null

    override fun addEvent(event: IEncodable) {
        createEventForUser(event ,stateManager.getActiveUser())
    }

    override fun addEvent(event: IEncodable, forUser: User) {
        createEventForUser(event, forUser)
    }

    override fun removeAllEvents() = eventRepository.deleteAll()

    /** Remove all events for unused users objects*/
    override fun removeInactiveUsers(users: List<User>) {
        // Deletes the events of the users passed in: every stored event is loaded and filtered in
        // memory by userId.
        val usersIds = users.map { it.idKey }
        val events = (eventRepository.getAll(EventObject.columnsTypes) as List<EventObject>)
            .filter { usersIds.contains(it.userId) }
        //Delete all events by ID
        val eventParams = events.map { e -> EventParam("_id", SqlValue.Long(e.idKey)) }
        // An empty user list, or users with no events, gives no parameters, so the repository
        // delete is skipped.
        if (eventParams.isNotEmpty()) {
            eventRepository.delete(events, eventParams, RemoverPattern.JEST_ONE)
        }
    }

    /**
     * The steps run in a fixed order, so the event is already stored before the controller sees it
     * and before the count check includes it.
     */
    private fun createEventForUser(event: IEncodable, user: User) {
        val project = stateManager.getActiveProject()

        //Check tracking available
        if (!project.trackingAvailable) {
            Logger.debug("Event [${event.code}] not created. Tracking is Disabled")
            return
        }

        //Check all exclude
        if (Validator.isAllExcluded(project.configuration.exclude?.all)) {
            return
        }

        //Create
        val eventObj = EventObject(
            0,
            user.idKey,
            event.code,
            event.getJson()
        ).apply { userId = user.idKey }

        eventRepository.insert(eventObj)

        Logger.info("Create a new event: $event")

        //Process event step
        eventController.processEvent(eventObj)

        //Need full stack check
        isFullStack(project, user)
    }

    private fun isFullStack(project: Project, user: User) {
        val events = ArrayList(eventRepository.getAll(EventObject.columnsTypes) as List<EventObject>)
            .filter { it.userId == user.idKey }

        // With countForRequest 10, the tenth stored event for this user fires the callback, and so
        // does every later insert until events are removed.
        if (events.size >= project.configuration.countForRequest) {
            onFullStackAction?.invoke()
        }
    }
}
