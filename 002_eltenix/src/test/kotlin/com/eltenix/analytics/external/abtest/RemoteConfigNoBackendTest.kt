package com.eltenix.analytics.external.abtest

import android.util.Log
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.installedApplication
import com.eltenix.analytics.internal.core.Core
import com.eltenix.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.OutputStream
import java.io.PrintStream

/**
 * With the backend stand-in stopped, the config waiting time runs out: the listener hears of the
 * failure and the defaults stay.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigNoBackendTest {

    @Test
    fun defaultsStayAndFailureIsReported() {
        val standIn = BackendStandIn(null, PrintStream(OutputStream.nullOutputStream()))
        val port = standIn.start(0)
        standIn.stop()
        Core.getAnalyticsProxy().setProxyUrl("http://127.0.0.1:$port")

        // -1.0 is expected to read back as 0.0 and to leave a warning in the Robolectric log.
        DTDRemoteConfig.remoteConfigWaiting = -1.0
        assertEquals(0.0, DTDRemoteConfig.remoteConfigWaiting, 0.0)
        assertTrue(ShadowLog.getLogs().any { it.type >= Log.WARN && it.msg.contains("setRemoteConfigWaiting") })
        // A short wait so the failure arrives well inside the 10-second poll below.
        DTDRemoteConfig.remoteConfigWaiting = 1.0
        DTDRemoteConfig.defaults = mapOf("reward" to 5)
        val calls = RecordingListener()
        DTDAnalytics.initializeWithAbTest("5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11", installedApplication(), calls)

        // Polls every 50 ms for up to 10 s until the first callback arrives.
        val end = System.currentTimeMillis() + 10_000
        while (calls.events.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        // Exactly one entry: no prepare or changed call follows a failed receive.
        assertEquals(listOf("received:Failure"), calls.events)
        assertEquals(5, DTDRemoteConfig.config["reward"].getIntValue())
        assertEquals(DTDRemoteConfigSource.Defaults, DTDRemoteConfig.config["reward"].getSource())
    }
}
