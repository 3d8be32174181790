package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import com.eltenix.analytics.APP_KEY
import com.eltenix.analytics.drainIncoming
import com.eltenix.analytics.events
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.waitFor
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The app's last activity going to the background closes the session: the library sends a user
 * engagement event with the session's length; back in the foreground after the session timeout, a
 * new session starts. Through LifecycleRepository and AndroidLifecycle, with the stand-in's
 * configuration given a one-second session timeout.
 */
@RunWith(RobolectricTestRunner::class)
class SessionLifecycleTest {
    @get:Rule
    val settings = TemporaryFolder()
    private val backendLog = ByteArrayOutputStream()
    private val nothingArrived = { "nothing arrived in time; backend log:\n$backendLog" }
    private lateinit var standIn: BackendStandIn

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun backgroundEndsSessionAndForegroundAfterTimeoutStartsOne() {
        val resource = { name: String -> BackendStandIn::class.java.getResource("/backend/$name")!!.readText() }
        val config = JsonParser.parseString(resource("config.json")).asJsonObject
        config.getAsJsonObject(APP_KEY).addProperty("sessionTimeout", 1_000)
        settings.newFile("config.json").writeText(config.toString())
        settings.newFile("experiments.json").writeText(resource("experiments.json"))
        standIn = BackendStandIn(settings.root, PrintStream(backendLog, true))
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        DTDAnalytics.initialize(APP_KEY, installedApplication())
        // The identification request follows the config's on the same queue: the config is applied
        // once the incoming queue has run past it.
        waitFor(nothingArrived) { standIn.calls.contains("/v2/analytics/identification").takeIf { it } }
        drainIncoming()

        val activity = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        // Session lengths are whole seconds; a zero length gives no engagement event.
        Thread.sleep(1_500)
        activity.pause().stop()
        val engagement = waitFor(nothingArrived) { standIn.events("ue").firstOrNull() }
        assertTrue(engagement.toString(), engagement.get("length").asLong >= 1)
        assertEquals(1, standIn.events("ss").size)

        Thread.sleep(1_500)
        activity.start().resume()
        DTDAnalytics.sendBufferedEvents()
        val sessions = waitFor(nothingArrived) { standIn.events("ss").takeIf { it.size == 2 } }
        assertNotEquals(sessions[0].get("sessionId"), sessions[1].get("sessionId"))
    }
}
