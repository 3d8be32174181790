package com.eltenix.analytics.internal.core

import com.eltenix.analytics.events
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.waitFor
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * DTDAnalytics.initialize through Core against the backend stand-in. Core is a process-wide object,
 * so this class initializes it once (the build runs each test class in a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
class CoreInitializeTest {
    private val appKey = "5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11"
    private val backendLog = ByteArrayOutputStream()
    private val standIn = BackendStandIn(null, PrintStream(backendLog, true))

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun initializeReachesBackendAndEventsArriveInReport() {
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        var initialized = false
        var eltenixId: Long? = null
        // Registered before initialize so neither callback can fire before it is listening.
        DTDAnalytics.setInitializationCompleteCallback { initialized = true }
        DTDAnalytics.setIdentifiersListener { eltenixId = it }

        val configuration = DTDAnalyticsConfiguration().apply {
            userId = "player-1"
            currentLevel = 4
            trackingAvailability = DTDTrackingStatus.Enable
        }
        DTDAnalytics.initialize(appKey, configuration, installedApplication())
        // Logged before initialization has finished; it is expected to be buffered and still sent.
        DTDAnalytics.customEvent("boss_defeated", DTDCustomEventParameters().apply {
            add("weapon", "bow")
            add("score", 1250L)
        })
        DTDAnalytics.sendBufferedEvents()

        val event = waitFor(failure = { "nothing arrived in time; backend log:\n$backendLog" }) {
            // Yields null until the event is stored and both callbacks have fired.
            customEvent("boss_defeated")?.takeIf { initialized && eltenixId != null }
        }
        // The level comes from currentLevel in the configuration.
        assertEquals(4, event.get("level").asInt)
        val parameters = event.getAsJsonObject("parameters")
        assertEquals("bow", parameters.get("weapon").asString)
        assertEquals(1250L, parameters.get("score").asLong)
        val log = backendLog.toString()
        assertTrue(log, log.contains("config for $appKey"))
        assertTrue(log, log.contains("identification $appKey/"))
        // The trailing space keeps a longer id that starts with the same digits from matching.
        assertTrue(log, log.contains("-> eltenixId $eltenixId "))
    }

    private fun customEvent(name: String): JsonObject? =
        standIn.events("ce").firstOrNull { it.get("name")?.asString == name }
}
