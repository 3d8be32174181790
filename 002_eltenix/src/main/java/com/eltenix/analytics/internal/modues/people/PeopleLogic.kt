package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IUserService

/**
 * The card itself is kept by PeopleService; this logic hands the calls on and turns a changed card
 * into a people event.
 */
internal class PeopleLogic(servicesFactory: IServicesFactory) : IPeopleLogic {

    private val peopleService: IPeopleService = servicesFactory.peopleService
    private val activityService: IActivityService = servicesFactory.activityService
    private val eventsService: IEventsService = servicesFactory.eventsService
    private val userService: IUserService = servicesFactory.userService
    private val projectService: IProjectService = servicesFactory.projectService

    override fun prepareCallBacks() {
        peopleService.onGeneratePeopleEvent = { needFullCard -> addPeopleEvent(needFullCard) }
    }

    /**
     * A cleared card is sent first as a card without parameters, then the changed keys (or the
     * whole card). Without a session nothing is sent and the card keeps its marks for later.
     */
    private fun addPeopleEvent(needFullCard: Boolean) {
        val sessionId = activityService.sessionId ?: return
        val level = userService.userLevel.toLong()
        if (peopleService.isNeedToClear) {
            eventsService.addEvent(People(level, sessionId, null, userService.getInProgressData()))
            peopleService.unmarkCleared()
        }
        if (!peopleService.isNeedToSend) return

        val parameters = peopleService.getParameters(needFullCard)
        if (parameters.isNotEmpty())
            eventsService.addEvent(People(level, sessionId, parameters.toMap(), userService.getInProgressData()))
        peopleService.clearChangedKeys()
        // Unset keys were sent as nulls, so they leave the stored card now.
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
    }

    /**
     * A new custom key on a full card first sends the whole card and keeps only the reserved keys,
     * so the card never holds more custom keys than the configuration allows.
     */
    private fun freeCustomKeys(key: String) {
        if (PeopleReservedKeys.contains(key) != null) return
        var isNewKey = true
        peopleService.getValue(key) { isNewKey = it == null }
        if (isNewKey && peopleService.getCustomKeyParamsCount() >= projectService.getUserCardKeysCount()) {
            peopleService.sendPeopleCard()
            peopleService.clearCustomParams()
        }
    }

    override fun setValue(key: String, value: PeopleParameter) {
        freeCustomKeys(key)
        peopleService.setValue(key, value)
    }

    override fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit) =
        peopleService.getValue(key, completionHandler)

    override fun increment(key: String, value: PeopleParameter) {
        freeCustomKeys(key)
        peopleService.increment(key, value)
    }

    override fun unset(properties: List<String>) = peopleService.unset(properties)

    override fun clearUser() = peopleService.clearUser()
}
