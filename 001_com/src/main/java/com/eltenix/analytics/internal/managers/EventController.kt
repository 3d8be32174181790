/*
 * Gates and decorates outgoing events for the A/B-test module. One flag, toggled by
 * stopReportSending and startReportSending, decides whether processEvent forwards events to the
 * registered provider and whether richEventObjects returns anything at all. For batches, it also
 * drops events at or after a frozen id and stamps each remaining event's JSON with the current
 * experiment marker. The provider, the frozen id and the marker are plain fields, set through
 * their setters between calls.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONObject

internal class EventController : IEventController {

    private var eventProvider: ((EventObject) -> Unit)? = null
    private var marker: ExperimentMarker? = null
    /**
     * Starts true. Because the setter is private, only stopReportSending and startReportSending
     * change it.
     */
    override var isReportSendingEnable: Boolean = true
        private set
    private var frozenEventId: Long? = null

    override fun getEventProvider(): ((EventObject) -> Unit)? {
        return eventProvider
    }

    override fun setEventProvider(eventProvider: ((EventObject) -> Unit)?) {
        this.eventProvider = eventProvider
    }

    /**
     * Stores only the event's idKey, which richEventObjects then treats as an exclusive upper
     * bound.
     */
    override fun freezeEvent(event: EventObject) {
        frozenEventId = event.idKey
    }

    override fun clearFreezedEvent() {
        frozenEventId = null
    }

    override fun processEvent(eventObject: EventObject) {
        if (isReportSendingEnable) eventProvider?.invoke(eventObject)
    }

    /**
     * Example: with frozen id 10 and events 8, 10 and 12, only event 8 is kept. The marker is
     * added under inExperiments with accumulate, so an existing entry is combined rather than
     * overwritten. Events are mutated in place, so the caller's objects change too. Returns an
     * empty list while sending is stopped.
     */
    override fun richEventObjects(events: List<EventObject>): List<EventObject> {
        if (!isReportSendingEnable) return emptyList()
        var resultEvents = events
        frozenEventId?.let { frozenId ->
            resultEvents = events.filter {
                it.idKey < frozenId
            }
        }
        marker?.let { experimentMarker ->
            resultEvents.forEach {
                val json = JSONObject(it.eventJson).accumulate(
                    "inExperiments",
                    JSONArray().put(experimentMarker.toJson())
                )
                it.eventJson = json.toString()
            }
        }
        return resultEvents
    }

    override fun setExperimentMarker(marker: ExperimentMarker?) {
        this.marker = marker
    }

    override fun stopReportSending() {
        isReportSendingEnable = false
        Logger.info("[A/B-Test Module] Report sending is stopped")
    }

    override fun startReportSending() {
        isReportSendingEnable = true
        Logger.info("[A/B-Test Module] Report sending is started")
    }
}
