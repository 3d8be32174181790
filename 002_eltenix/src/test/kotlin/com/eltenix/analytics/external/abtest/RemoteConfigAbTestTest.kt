package com.eltenix.analytics.external.abtest

import com.eltenix.analytics.APP_KEY
import com.eltenix.analytics.events
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.waitFor
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The A/B test job through the public calls, with the backend stand-in serving experiment 101
 * (groups A and B) for the app.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigAbTestTest {
    private val backendLog = ByteArrayOutputStream()
    private val standIn = BackendStandIn(null, PrintStream(backendLog, true))
    private val calls = RecordingListener()
    /**
     * Built as a lambda so the events and log are read at the moment waitFor gives up, not when
     * the test starts.
     */
    private val nothingArrived = { "nothing arrived in time: ${calls.events}\n$backendLog" }

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun groupValuesAreAppliedMarkedAndReset() {
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        DTDRemoteConfig.defaults = mapOf("button_color" to "blue", "reward" to 5)
        val configuration = DTDAnalyticsConfiguration().apply { userId = "ab-player" }
        DTDAnalytics.initializeWithAbTest(APP_KEY, configuration, installedApplication(), calls)

        // The block yields null until "changed:Success" is recorded, so waitFor keeps polling
        // until then.
        waitFor(nothingArrived) { calls.events.takeIf { "changed:Success" in it } }
        assertEquals(listOf("received:Success", "prepare", "changed:Success"), calls.events)
        // Even after the changed call, values still come from the defaults until applyConfig is
        // called.
        assertEquals(DTDRemoteConfigSource.Defaults, DTDRemoteConfig.config["reward"].getSource())

        DTDRemoteConfig.applyConfig()
        val color = DTDRemoteConfig.config["button_color"]
        assertEquals(DTDRemoteConfigSource.Remote, color.getSource())
        // The served group is inferred from the color: red means group A, otherwise B, and the
        // reward must match (10 for A, 20 for B).
        val group = if (color.getStringValue() == "red") "A" else "B"
        assertEquals(if (group == "A") 10 else 20, DTDRemoteConfig.config["reward"].getIntValue())

        DTDAnalytics.customEvent("after_apply", DTDCustomEventParameters())
        DTDAnalytics.sendBufferedEvents()
        val marker = waitFor(nothingArrived) { customEvent("after_apply")?.getAsJsonArray("inExperiments") }
        assertEquals(101L, marker[0].asJsonObject.get("id").asLong)
        assertEquals(group, marker[0].asJsonObject.get("group").asString)

        // After reset, both keys go back to the defaults set before initialization.
        DTDRemoteConfig.resetConfig()
        assertEquals("blue", DTDRemoteConfig.config["button_color"].getStringValue())
        assertEquals(DTDRemoteConfigSource.Defaults, DTDRemoteConfig.config["reward"].getSource())
    }

    private fun customEvent(name: String): JsonObject? =
        standIn.events("ce").firstOrNull { it.get("name")?.asString == name }
}

/**
 * Keeps what the A/B test module tells the app, in order.
 */
internal class RecordingListener : DTDRemoteConfigListener {
    /**
     * Synchronized because the SDK's callbacks add to it while the test thread reads it in
     * waitFor.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun onReceived(result: DTDRemoteConfigReceiveResult) {
        events.add("received:$result")
    }

    override fun onPrepareToChange() {
        events.add("prepare")
    }

    /**
     * Only the result is recorded; the exception is ignored.
     */
    override fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception?) {
        events.add("changed:$result")
    }
}
