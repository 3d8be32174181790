package com.eltenix.analytics.internal.core

import com.eltenix.analytics.errorLogged
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * An empty app key stops Core's setup before anything is built: an error is logged and the backend
 * hears nothing. A class of its own (so a JVM of its own), so Core is fresh here.
 */
@RunWith(RobolectricTestRunner::class)
class CoreEmptyAppKeyTest {
    private val backendLog = ByteArrayOutputStream()
    private val standIn = BackendStandIn(null, PrintStream(backendLog, true))

    @After
    fun stop() {
        standIn.stop()
    }

    @Test
    fun emptyAppKeyIsRefused() {
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:" + standIn.start(0))
        DTDAnalytics.initialize("", RuntimeEnvironment.getApplication())

        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && !errorLogged("appKey")) {
            Thread.sleep(50)
        }
        // A key let through would be followed by the config request at once; give it time to show.
        Thread.sleep(1_000)
        assertTrue(errorLogged("appKey"))
        assertEquals("", backendLog.toString())
    }
}
