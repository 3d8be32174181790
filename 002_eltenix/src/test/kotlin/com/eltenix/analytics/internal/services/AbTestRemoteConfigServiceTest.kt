/*
 * Checks that AbTestRemoteConfigService keeps the newest remote config it is given. The service is
 * built over a fresh ServicesStack and its three A/B repositories. After versions 1 and 2 are
 * applied in turn, the project version reads 2 and the country reads FR.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.RemoteConfig
import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.managers.AbTestManager
import com.eltenix.analytics.internal.services.abtests.AbTestRemoteConfigService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stored A/B test config of the project: a config received again updates the saved row, and
 * its user properties read back as they came.
 */
@RunWith(RobolectricTestRunner::class)
class AbTestRemoteConfigServiceTest {

    @Test
    fun userPropertiesReadBackAfterTheSavedConfigIsUpdated() {
        val stack = ServicesStack()
        val factory = stack.coreFactory
        val service = AbTestRemoteConfigService(
            stack.stateManager,
            AbTestManager(),
            factory.abTestRepository,
            factory.abTestExperimentsRepository,
            factory.abTestExperimentsStateRepository,
        )
        // The two configs differ in version and country, so the reads below show which one was
        // kept.
        service.applyRemoteConfig(RemoteConfig().apply { version = 1; userProperties = UserProperties("DE") })
        service.applyRemoteConfig(RemoteConfig().apply { version = 2; userProperties = UserProperties("FR") })

        // getAbTestsProjectVersion returns a Long, hence 2L.
        assertEquals(2L, service.getAbTestsProjectVersion())
        assertEquals("FR", service.getUserProperties()?.country)
    }
}
