package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/**
 * Passes stored events to the A/B test logic and decides which of them may go into a report.
 */
internal interface IEventController {
    fun getEventProvider(): ((EventObject) -> Unit)?
    fun setEventProvider(eventProvider: ((EventObject) -> Unit)?)
    fun freezeEvent(event: EventObject)
    fun clearFreezedEvent()
    fun processEvent(eventObject: EventObject)
    fun richEventObjects(events: List<EventObject>): List<EventObject>
    fun setExperimentMarker(marker: ExperimentMarker?)
    fun stopReportSending()
    fun startReportSending()
    val isReportSendingEnable: Boolean
}
