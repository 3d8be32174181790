package com.eltenix.analytics.external.people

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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DTDUserCard through the started SDK; people events ("pl") are read back from the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DTDUserCardTest {
    private val standIn = BackendStandIn(null, System.out)

    @After
    fun stop() = standIn.stop()

    private fun value(key: String): Any? {
        val answer = CompletableFuture<Any?>()
        DTDUserCard.getValue(key) { answer.complete(it) }
        // get throws a TimeoutException if the callback does not come within 30 s.
        return answer.get(30, TimeUnit.SECONDS)
    }

    /** Sends the buffered events and waits for a people event that satisfies the check. */
    private fun peopleEvent(check: (JsonObject) -> Boolean): JsonObject {
        DTDAnalytics.sendBufferedEvents()
        // Returns the first recorded people event that passes the check, polling for up to 30 s.
        return waitFor({ "No matching people event arrived" }, 30_000) { standIn.events("pl").firstOrNull(check) }
    }

    /**
     * After clearUser the parameters are JSON null, so this yields null instead of throwing.
     */
    private fun params(event: JsonObject) = event.get("parameters").let { if (it.isJsonObject) it.asJsonObject else null }

    @Test
    fun cardChangesArriveAndAreRead() {
        startSdk(standIn)
        // 65 characters, one over the 64 limit named in the expected error.
        DTDUserCard.set("k".repeat(65), "v")
        // Refused as reserved even with a capital letter; the error names it in lower case.
        DTDUserCard.set("Tester", "yes")
        // Runs the queued work so the error logs exist before they are checked.
        drainIncoming()
        assertTrue(errorLogged("is longer than the max [64]"))
        assertTrue(errorLogged("[tester] is reserved"))
        // The refused set must not have stored "yes" under the reserved name.
        assertTrue(value("tester") != "yes")

        DTDUserCard.set("name", "Ann")
        DTDUserCard.set("vip", true)
        DTDUserCard.set("coins", 5L)
        DTDUserCard.set("ratio", 0.5)
        // coins goes from 5 to 8; score had no value, so the increment leaves it at 1.5.
        DTDUserCard.increment("coins", 3L)
        DTDUserCard.increment("score", 1.5)
        // score is the last change made, so the event that has it also carries the earlier ones.
        val sent = params(peopleEvent { params(it)?.has("score") == true })!!
        assertEquals("Ann", sent.get("name").asString)
        assertEquals(true, sent.get("vip").asBoolean)
        assertEquals(8L, sent.get("coins").asLong)
        assertEquals(0.5, sent.get("ratio").asDouble, 0.0)
        assertEquals(8L, value("coins"))
        assertEquals(1.5, value("score"))
        assertEquals("Ann", value("name"))

        DTDUserCard.set("temp", "x")
        DTDUserCard.unset("temp")
        // An unset key is sent as an explicit JSON null, not left out.
        peopleEvent { params(it)?.let { p -> p.has("temp") && p.get("temp").isJsonNull } == true }
        assertNull(value("temp"))
        assertEquals("Ann", value("name"))

        // Cheater and tester are reserved marks.
        DTDUserCard.setCheater(true)
        DTDUserCard.setTester(true)
        peopleEvent { params(it)?.let { p -> p.has("cheater") && p.has("tester") } == true }
        // The mark set by setCheater reads back as true, even under a capitalised key.
        assertEquals(true, value("Cheater"))
        assertEquals(true, value("tester"))

        DTDUserCard.clearUser()
        // clearUser is sent as a people event whose parameters are JSON null.
        peopleEvent { it.get("parameters").isJsonNull }
        assertNull(value("name"))

        // A full card (the stand-in's configuration allows 60 custom keys) is sent whole and
        // cleared before a new key is stored.
        (1..60).forEach { DTDUserCard.set("key$it", it.toLong()) }
        DTDUserCard.set("key61", 61L)
        // With 60 keys the card is full, so those 60 are sent and the card is cleared. key61 is
        // then stored alone and is absent from that event.
        peopleEvent { params(it)?.let { p -> p.has("key1") && p.has("key60") && !p.has("key61") } == true }
        assertNull(value("key1"))
        assertEquals(61L, value("key61"))
    }
}
