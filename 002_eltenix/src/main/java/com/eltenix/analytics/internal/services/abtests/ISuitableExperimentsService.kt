/*
 * Declares how experiments are matched to an audience. Audience state is updated from local,
 * people and optional backend user data. Events are then searched for suitable experiment ids,
 * which can be stored, read back and marked as processed.
 */
package com.eltenix.analytics.internal.services.abtests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People

internal interface ISuitableExperimentsService {
    fun updateActiveAudienceState(localData: AudienceLocalData, peopleData: People, backendUserData: UserData?)
    fun resetAudienceState()
    fun removeAudienceCheckMarks()
    fun searchSuitableExperiments(event: EventObject?): List<Long>
    /**
     * Takes a nullable list, while getSuitableExperiments always returns a non-null list.
     */
    fun setSuitableExperiments(suitableExperiments: List<Long>?)
    fun getSuitableExperiments(): List<Long>
    fun markAsProcessed(experimentIds: List<Long>)
    fun clearTemporaryProcessedExperiments()
    fun hasLocalExperiments(): Boolean
    fun getAudienceStateLevel() : Int?
}
