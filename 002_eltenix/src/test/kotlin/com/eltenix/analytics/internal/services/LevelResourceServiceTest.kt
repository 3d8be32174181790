/*
 * Feeds LevelResourceService earned, spent and bought rows for the active user and checks the
 * totals a LevelUp would carry. Amounts of the same type and name add up, so 5 + 3 gold gives 8. A
 * type with no rows gives null rather than an empty map. Once the user's rows are removed and
 * resourceAggregationEnable is false, a newly added row is not gathered.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The spent/earned/bought totals a LevelUp carries; nothing is gathered while aggregation is off.
 */
@RunWith(RobolectricTestRunner::class)
class LevelResourceServiceTest {

    @Test
    fun totalsPerTypeAndNoneWhileAggregationIsOff() {
        val stack = ServicesStack()
        val service = LevelResourceService(stack.stateManager, stack.coreFactory.levelResourceRepository)
        service.addLevelResource(LevelResource(type = LevelResourceType.Earned, name = "gold", amount = 5))
        service.addLevelResource(LevelResource(type = LevelResourceType.Earned, name = "gold", amount = 3))
        service.addLevelResource(LevelResource(type = LevelResourceType.Spent, name = "gems", amount = 2))

        // The argument is a row limit; 100 is more than the three rows stored.
        assertEquals(mapOf("gold" to 8L), service.getEarnedResources(100))
        assertEquals(mapOf("gems" to 2L), service.getSpendResources(100))
        // The limit counts only the rows of the asked type, not the earned row stored first.
        assertEquals(mapOf("gems" to 2L), service.getSpendResources(1))
        // No Bought row has been added, so the result is null.
        assertNull(service.getBoughtResources(100))

        // Clears the rows above, so the null checks below test only the row added while
        // aggregation is off.
        service.removeResourcesForActiveUser()
        stack.stateManager.getActiveUser().resourceAggregationEnable = false
        service.addLevelResource(LevelResource(type = LevelResourceType.Bought, name = "gold", amount = 1))
        assertNull(service.getBoughtResources(100))
        assertNull(service.getEarnedResources(100))
    }
}
