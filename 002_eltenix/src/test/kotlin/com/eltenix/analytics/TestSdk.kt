package com.eltenix.analytics

import android.app.Application
import android.os.Looper
import android.util.Log
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The test application with the install source the library reads at start (on a device the app
 * itself is always installed; Robolectric has to be told). [installer] null: no store.
 */
internal fun installedApplication(installer: String? = null): Application = RuntimeEnvironment.getApplication().also {
    shadowOf(it.packageManager).setInstallSourceInfo(it.packageName, installer, installer)
}

/** The events of [code] in all reports the stand-in has received (reports -> packages -> events). */
internal fun BackendStandIn.events(code: String): List<JsonObject> = reports
    .flatMap { it.getAsJsonArray("reports") }
    .flatMap { it.asJsonObject.getAsJsonArray("packages") ?: emptyList() }
    .flatMap { it.asJsonObject.getAsJsonArray("events") ?: emptyList() }
    .map { it.asJsonObject }
    .filter { it.get("code")?.asString == code }

/**
 * Runs the main looper (callbacks such as init-complete are posted there) until [found] gives a
 * value; fails with [failure] after [timeoutMillis].
 */
internal fun <T> waitFor(failure: () -> String, timeoutMillis: Long = 15_000, found: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        found()?.let { return it }
        if (System.currentTimeMillis() > end) fail(failure())
        Thread.sleep(50)
    }
}

/** Whether an error containing [text] has been logged. */
internal fun errorLogged(text: String) = ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains(text) }

/** The application key the backend stand-in has a configuration for (stubs/.../config.json). */
internal const val APP_KEY = "5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11"

/**
 * Starts [standIn], points the library at it and initializes the library (installed from the
 * store), then waits until the setup queued on the incoming queue is done.
 */
internal fun startSdk(standIn: BackendStandIn) {
    Core.analyticsProxy.setProxyUrl("http://127.0.0.1:" + standIn.start(0))
    DTDAnalytics.initialize(APP_KEY, installedApplication("com.android.vending"))
    drainIncoming()
}

/** Waits until everything queued on the incoming queue so far has run. */
internal fun drainIncoming() {
    val done = CountDownLatch(1)
    QueueManager.runIncoming { done.countDown() }
    assertTrue(done.await(30, TimeUnit.SECONDS))
}
