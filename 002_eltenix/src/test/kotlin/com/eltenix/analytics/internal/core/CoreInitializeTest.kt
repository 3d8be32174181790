package com.eltenix.analytics.internal.core

import android.os.Looper
import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        DTDAnalytics.setInitializationCompleteCallback { initialized = true }
        DTDAnalytics.setIdentifiersListener { eltenixId = it }

        val configuration = DTDAnalyticsConfiguration().apply {
            userId = "player-1"
            currentLevel = 4
            trackingAvailability = DTDTrackingStatus.Enable
        }
        val app = RuntimeEnvironment.getApplication()
        // As on a device, the app's own package has an install source.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        DTDAnalytics.initialize(appKey, configuration, app)
        DTDAnalytics.customEvent("boss_defeated", DTDCustomEventParameters().apply {
            add("weapon", "bow")
            add("score", 1250L)
        })
        DTDAnalytics.sendBufferedEvents()

        val event = waitFor { customEvent("boss_defeated")?.takeIf { initialized && eltenixId != null } }
        assertEquals(4, event.get("level").asInt)
        val parameters = event.getAsJsonObject("parameters")
        assertEquals("bow", parameters.get("weapon").asString)
        assertEquals(1250L, parameters.get("score").asLong)
        val log = backendLog.toString()
        assertTrue(log, log.contains("config for $appKey"))
        assertTrue(log, log.contains("identification $appKey/"))
        assertTrue(log, log.contains("-> eltenixId $eltenixId "))
    }

    private fun customEvent(name: String): JsonObject? = standIn.reports.asSequence()
        .flatMap { it.getAsJsonArray("reports") }
        .flatMap { it.asJsonObject.getAsJsonArray("packages") ?: emptyList() }
        .flatMap { it.asJsonObject.getAsJsonArray("events") ?: emptyList() }
        .map { it.asJsonObject }
        .firstOrNull { it.get("code")?.asString == "ce" && it.get("name")?.asString == name }

    /** Runs the main looper (the init-complete callback is posted there) until [found] gives a value. */
    private fun <T> waitFor(found: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            if (System.currentTimeMillis() > end) fail("nothing arrived in time; backend log:\n$backendLog")
            Thread.sleep(50)
        }
    }
}
