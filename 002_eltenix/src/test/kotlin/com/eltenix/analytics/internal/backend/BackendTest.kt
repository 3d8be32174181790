package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.backend.repository.AbTestOfferData
import com.eltenix.analytics.internal.backend.repository.BackendRepository
import com.eltenix.analytics.internal.backend.repository.BackendUserDataNoConnection
import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.RemoteOfferNoConnection
import com.eltenix.analytics.internal.backend.repository.SummaryBackendData
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.datacompression.ZstdCompressor
import com.eltenix.analytics.internal.domain.events.abTests.ConditionsType
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.network.Network
import com.eltenix.stubs.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Backend, as CoreFactory builds it, against the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val appKey = "5a3e5f1c-0c2b-4d7a-9e1f-2b6c8d9e0f11"
    /**
     * Marked valid so the requests are made with these ids.
     */
    private val ids = Identifiers(deviceId = "device-1", userId = "user-1", isValid = true)
    private val versions = Versions("1.0.0", 100)
    private val standIn = BackendStandIn(null, System.out)
    /**
     * Built by hand from the same parts the core uses, so no Core initialization is needed.
     */
    private val backend = Backend(BackendRepository(Network(), ContentBuilder(ZstdCompressor()), JsonParser()))

    @Before
    fun start() {
        Core.analyticsProxy.setProxyUrl("http://127.0.0.1:" + standIn.start(0))
    }

    @After
    fun stop() {
        standIn.stop()
        // Cleared so that no later test in this JVM sends requests to a port that has been
        // stopped.
        Core.analyticsProxy.setProxyUrl("")
    }

    @Test
    fun configComesBackParsedAndStoredConfigReadsBack() {
        val config = backend.requestConfig(appKey, ids, versions) as ConfigEntry
        assertEquals(5, config.countForRequest)
        assertEquals(listOf<Any>("blocked_event"), config.exclude?.excludeEvents?.get("ce"))
        assertEquals("DE", config.userProperties?.country)
        // Serialising and parsing again must give an equal entry.
        assertEquals(config, ConfigEntry.fromJson(config.getJson()))
        // Keys missing from a stored config take their defaults.
        val partial = ConfigEntry.fromJson("{\"countForRequest\":7}")
        assertEquals(7, partial.countForRequest)
        // A key absent from the stored JSON falls back to its default, here 2000.
        assertEquals(2000L, partial.reportMemorySize)
        // An unknown appId gets an HTTP error, which counts as no connection.
        assertEquals(ConfigNoConnection, backend.requestConfig("unknown", ids, versions))
    }

    @Test
    fun backendIdsComeBackParsed() {
        val data = backend.requestBackendUserData(appKey, 1, ids) as SummaryBackendData
        assertNotNull(data.userIdentifications.eltenixId)
        assertNotNull(data.userIdentifications.eltenixIdTimestamp)
        assertEquals(true, data.userData.isNewUser)
    }

    @Test
    fun experimentsAndOfferGroupComeBack() {
        val card = BackendUserCard("en_US", 1, "15")
        val remote = backend.requestAbTestConfig(appKey, ids, versions, card) as RemoteConfig
        val experiment = remote.abExperiments.single()
        // Its one condition is of the backend type, so the group has to come from the offer
        // request.
        assertEquals(ConditionsType.BACKEND, experiment.conditions.single().conditionsType)
        // Requests an offer for exactly the served experiment.
        val suitable = SuitableExperiments(mutableListOf(experiment.experimentId))
        val offer = backend.requestAbTestOffer(appKey, ids, suitable) as AbTestOfferData
        // The group handed out must be one of the groups the experiment's first parameter has
        // values for.
        assertTrue(experiment.parameters.first().values.containsKey(offer.experiments.single().group))
    }

    @Test
    fun stoppedStandInGivesNoConnection() {
        // Stopped before any request, so every call below must map the failed connection to its
        // no-connection object.
        standIn.stop()
        assertEquals(ConfigNoConnection, backend.requestConfig(appKey, ids, versions))
        assertEquals(BackendUserDataNoConnection, backend.requestBackendUserData(appKey, 1, ids))
        assertEquals(RemoteOfferNoConnection, backend.requestAbTestOffer(appKey, ids, SuitableExperiments(mutableListOf(101))))
    }
}
