package com.eltenix.analytics.internal.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Foreground/background as AnalyticsLogic drives it: startActivity says whether a SessionStart is
 * due, stopActivity gives the UserEngagement length.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityServiceTest {

    @Test
    fun sessionGoesOnWithinTimeoutAndRestartsAfterIt() {
        val stack = ServicesStack()
        val activity = ActivityService(stack.stateManager, stack.coreFactory.userStorage)
        val user = stack.stateManager.getActiveUser()

        assertTrue(activity.startActivity())
        val firstSession = activity.sessionId!!
        user.lastForegroundTime = user.lastForegroundTime!! - 5_000
        assertEquals(5L, activity.stopActivity())
        assertFalse(activity.isActive)
        assertTrue(activity.isValidSession())

        // Back in the foreground at once: the same session, no new SessionStart.
        assertFalse(activity.startActivity())
        assertEquals(firstSession, activity.sessionId)
        activity.stopActivity()

        // Last seen longer than sessionTimeout ago: a new session.
        val timeout = stack.stateManager.activeProject.configuration.sessionTimeout
        user.lastBackgroundTime = System.currentTimeMillis() - timeout - 1
        assertFalse(activity.isValidSession())
        assertTrue(activity.startActivity())
        assertNotEquals(firstSession, activity.sessionId)
    }
}
