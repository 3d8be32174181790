package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import com.eltenix.analytics.events
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.waitFor
import com.eltenix.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The app's last activity going to the background closes the session: the library sends a user
 * engagement event with the session's length, through LifecycleRepository and AndroidLifecycle.
 */
@RunWith(RobolectricTestRunner::class)
class SessionLifecycleTest {
    private val backendLog = ByteArrayOutputStream()
    private val standIn = BackendStandIn(null, PrintStream(backendLog, true))
    private val nothingArrived = { "nothing arrived in time; backend log:\n$backendLog" }

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun backgroundEndsSessionWithEngagement() {
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        val app = installedApplication()
        var initialized = false
        DTDAnalytics.setInitializationCompleteCallback { initialized = true }
        DTDAnalytics.initialize("5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11", app)
        waitFor(nothingArrived) { initialized.takeIf { it } }

        val activity = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        // Session lengths are whole seconds; a zero length gives no engagement event.
        Thread.sleep(1_500)
        activity.pause().stop()

        val engagement = waitFor(nothingArrived) { standIn.events("ue").firstOrNull() }
        assertTrue(engagement.toString(), engagement.get("length").asLong >= 1)
        assertTrue(standIn.events("ss").isNotEmpty())
    }
}
