package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.core.Core
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun backgroundEndsSessionWithEngagement() {
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        var initialized = false
        DTDAnalytics.setInitializationCompleteCallback { initialized = true }
        DTDAnalytics.initialize("5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11", app)
        waitFor { initialized.takeIf { it } }

        val activity = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        // Session lengths are whole seconds; a zero length gives no engagement event.
        Thread.sleep(1_500)
        activity.pause().stop()

        val engagement = waitFor { event("ue") }
        assertTrue(engagement.toString(), engagement.get("length").asLong >= 1)
        assertTrue(event("ss") != null)
    }

    private fun event(code: String): JsonObject? = standIn.reports.asSequence()
        .flatMap { it.getAsJsonArray("reports") }
        .flatMap { it.asJsonObject.getAsJsonArray("packages") ?: emptyList() }
        .flatMap { it.asJsonObject.getAsJsonArray("events") ?: emptyList() }
        .map { it.asJsonObject }
        .firstOrNull { it.get("code")?.asString == code }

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
