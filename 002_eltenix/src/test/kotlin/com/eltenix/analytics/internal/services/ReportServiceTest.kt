/*
 * Checks that ReportService keeps a report when sending fails and sends it on a later call. First,
 * an event is added and sent while API.TEST_PROXY_URL points to a port nothing listens on, so one
 * report stays stored. Then the URL points to the local BackendStandIn, and a second send empties
 * the store and delivers kept_event. Each step runs on QueueManager's incoming queue, and
 * waitForNetwork waits for the network queue and the incoming work that follows.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Buffered events become a stored report; a failed send keeps it, and the next send delivers it.
 */
@RunWith(RobolectricTestRunner::class)
class ReportServiceTest {
    private val standIn = BackendStandIn(null, PrintStream(ByteArrayOutputStream(), true))

    @After
    fun stop() {
        standIn.stop()
        // TEST_PROXY_URL is shared, so it is reset to keep later tests off this test's ports.
        API.TEST_PROXY_URL = ""
    }

    @Test
    fun reportIsKeptOnFailureAndResent() {
        val stack = ServicesStack()
        val eventController = EventController()
        val events = EventsService(stack.stateManager, eventController, stack.coreFactory.eventRepository)
        val reports = ReportService(
            stack.stateManager, eventController, stack.coreFactory.reportRepository,
            stack.coreFactory.eventRepository, stack.coreFactory.backend
        )
        // Binds a free port and closes it at once, so the first send finds no listener and fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        API.TEST_PROXY_URL = "http://127.0.0.1:$closedPort"

        onIncoming {
            events.addEvent(CustomEvent(3, 1L, "kept_event", mapOf("a" to 1L), null))
            reports.sendBufferedEvents()
        }
        waitForNetwork()
        assertEquals(1, storedReports(stack).size)

        API.TEST_PROXY_URL = "http://127.0.0.1:" + standIn.start(0)
        onIncoming { reports.sendBufferedEvents() }
        waitForNetwork()

        assertTrue(storedReports(stack).isEmpty())
        assertTrue(standIn.reports.toString(), standIn.reports.toString().contains("kept_event"))
    }

    private fun storedReports(stack: ServicesStack) =
        stack.coreFactory.reportRepository.getAll(Report.columnsTypes)

    /**
     * Runs block on the incoming queue and returns only after it has run.
     */
    private fun onIncoming(block: () -> Unit) = await { done -> QueueManager.runIncoming { block(); done() } }

    /** The send runs on the network queue; its outcome is then applied on the incoming queue. */
    private fun waitForNetwork() {
        // The first empty task lets earlier incoming work queue its send, and the last one lets
        // the send's result be applied.
        onIncoming { }
        await { done -> QueueManager.runNetwork { done() } }
        onIncoming { }
    }

    private fun await(start: (() -> Unit) -> Unit) {
        val latch = CountDownLatch(1)
        start { latch.countDown() }
        // Fails the test if done is not called within 20 seconds.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
    }
}
