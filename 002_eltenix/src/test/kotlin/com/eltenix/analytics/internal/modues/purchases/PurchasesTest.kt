/*
 * Drives the public purchase calls of DTDAnalytics on a started SDK. Through the events the
 * BackendStandIn received, it checks three things. An empty order id is refused, a repeated order
 * id is sent once, and sending a subscription history turns the restore check off. awaitEvent
 * polls the received events of one code until a predicate matches. restoreRequired turns the
 * callback's answer into a blocking value.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.drainIncoming
import com.eltenix.analytics.errorLogged
import com.eltenix.analytics.events
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.startSdk
import com.eltenix.analytics.waitFor
import com.eltenix.stubs.backend.BackendStandIn
import com.google.gson.JsonObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The purchase calls of DTDAnalytics through the started SDK; events are read back from the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    private val standIn = BackendStandIn(null, System.out)

    @After
    fun stop() = standIn.stop()

    private fun events(code: String) = standIn.events(code)

    private fun awaitEvent(code: String, check: (JsonObject) -> Boolean): JsonObject =
        waitFor({ "No matching [$code] event arrived" }, 30_000) { events(code).firstOrNull(check) }

    /**
     * Blocks the test thread until the callback answers; get throws a timeout after 30 seconds.
     */
    private fun restoreRequired(): Boolean {
        val answer = CompletableFuture<Boolean>()
        DTDAnalytics.isRestoreTransactionHistoryRequired { answer.complete(it) }
        return answer.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun paymentsArriveOncePerOrderIdAndHistoryChangesRestoreCheck() {
        startSdk(standIn)
        DTDAnalytics.realCurrencyPayment("", 1.0, "refused_product", "USD")
        // The refusal produces no event, so it is looked for in the error log once drainIncoming
        // returns.
        drainIncoming()
        assertTrue(errorLogged("orderId is empty"))

        DTDAnalytics.realCurrencyPayment("order-1", 4.99, "gems_100", "USD")
        // The same order id twice: only one rp event may reach the backend.
        DTDAnalytics.realCurrencyPayment("order-1", 4.99, "gems_100", "USD")
        val payment = awaitEvent("rp") { it.get("orderId").asString == "order-1" }
        assertEquals(4.99, payment.get("price").asDouble, 0.0)
        assertEquals("gems_100", payment.get("productId").asString)
        assertEquals("USD", payment.get("currencyCode").asString)

        // Sent after the repeated payment, so its arrival means the repeat had its turn.
        DTDAnalytics.subscriptionPayment("order-2", 9.99, "premium_month", "EUR")
        awaitEvent("sbs") { it.get("orderId").asString == "order-2" && it.get("productId").asString == "premium_month" }
        // One rp for order-1, and no event at all for the refused empty-id payment.
        assertEquals(1, events("rp").count { it.get("orderId").asString == "order-1" })
        assertTrue(events("rp").none { it.get("productId").asString == "refused_product" })

        // A restore is required before any history is sent, and not once the sbsr event has
        // arrived.
        assertTrue(restoreRequired())
        // The history is a list of JSON strings; the sbsr check only looks for both values
        // anywhere in the event text.
        DTDAnalytics.subscriptionHistory(listOf("{\"productId\":\"premium_month\",\"orderId\":\"GPA.1\"}"))
        awaitEvent("sbsr") { it.toString().contains("premium_month") && it.toString().contains("GPA.1") }
        assertFalse(restoreRequired())
    }
}
