package com.eltenix.analytics.internal.managers

import com.android.installreferrer.api.InstallReferrerClient
import com.eltenix.analytics.internal.core.CoreFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.IPlatform
import com.eltenix.analytics.internal.platform.repository.DeviceType
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * DeviceManager built as Core builds it, over the real Platform and the stand-ins of Play
 * services' advertising id and of the install-referrer service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class DeviceManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coreFactory = CoreFactory(context)
    /**
     * The project whose identifiers initializeDeviceId reads and creates.
     */
    private val project = CoreManager("app-key", null, coreFactory.projectRepository, coreFactory.userStorage)
        .createOrActivateProject()

    @After
    fun takeReferrerBack() {
        // Clears the referrer so it does not carry into another test.
        InstallReferrerClient.handReferrer(null)
    }

    /**
     * Uses the factory's platform unless a wrapped one is passed in, as in the COPPA test.
     */
    private fun deviceManager(coppaCompliant: Boolean, platform: IPlatform = coreFactory.platform) =
        DeviceManager(
            platform,
            coreFactory.identifiersRepository,
            coreFactory.elteNixUuidRepository,
            coreFactory.toolsRepository,
            coppaCompliant
        )

    @Test
    fun readsDeviceScreenAdvertisingIdAndReferrer() {
        // Three utm segments are handed in; the test expects only utm_content to come out.
        InstallReferrerClient.handReferrer("utm_source=store&utm_content=spring_sale&utm_medium=cpc")
        val manager = deviceManager(coppaCompliant = false)

        val constants = manager.deviceConstants
        assertEquals("Android", constants.osKey)
        // 720x1280 px at 320 dpi: a 4.59 inch screen, so a phone.
        assertEquals(DeviceType.PHONE.type, constants.deviceType)
        val resolution = manager.deviceResolution
        // Height comes first: 640 dp and 360 dp at xhdpi's factor of 2 give 1280 and 720 px.
        assertEquals("1280x720", resolution.screenResolution)
        assertEquals(320, resolution.screenDPI)
        // sqrt(720² + 1280²) ≈ 1468.6 px, divided by 320 dpi gives ≈ 4.589, which must be rounded
        // to exactly 4.59.
        assertEquals(4.59, resolution.screenInches, 0.0)

        assertEquals(DTDPlatformOwner.Google, manager.getDeviceOwner())
        val adId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
        assertEquals(AdvertisingIdResult.AdvertisingId(adId, false), manager.advertisingId)
        // A valid advertising id becomes the device identifier; the SDK's own UUID is kept apart.
        val identifiers = manager.initializeDeviceId(project)
        assertEquals(adId, identifiers.deviceIdentifier)
        // The UUID is a separate value, not the advertising id.
        assertNotEquals(adId, identifiers.uuid)

        // Only the utm_content segment of the referrer reaches the callback.
        val referrers = LinkedBlockingQueue<String>()
        // The callback may run later on another thread, so the queue waits up to 10 s.
        manager.getReferrer { referrers.put(it) }
        assertEquals("utm_content=spring_sale", referrers.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun coppaModeReadsNoAdvertisingId() {
        val platform = CountingPlatform(coreFactory.platform)
        val manager = deviceManager(coppaCompliant = true, platform)

        assertEquals(DTDPlatformOwner.Other, manager.getDeviceOwner())
        // In COPPA mode the result is ExceptionData with an empty message, not an id.
        assertEquals(AdvertisingIdResult.ExceptionData(""), manager.advertisingId)
        // Without an advertising id the device is identified by the SDK's own stored UUID.
        val identifiers = manager.initializeDeviceId(project)
        assertEquals(identifiers.uuid, identifiers.deviceIdentifier)
        // Zero reads through the wrapper show COPPA mode skips the platform's advertising id
        // entirely.
        assertEquals(0, platform.advertisingIdReads)
    }

    @Test
    fun identifiersAreSavedByTheirProject() {
        // The second project gets the first identifiers row, so the two ids differ.
        val other = CoreManager("other-key", null, coreFactory.projectRepository, coreFactory.userStorage)
            .createOrActivateProject()
        val manager = deviceManager(coppaCompliant = false)
        val identifiers = manager.initializeDeviceId(other)
        // Changed in memory; only updateIdentifiersRepository writes it to storage.
        identifiers.eltenixId = 42
        manager.updateIdentifiersRepository(identifiers, other)

        // A new CoreFactory reads the stored rows, so the check does not rely on the manager's
        // state.
        val stored = CoreFactory(context).identifiersRepository.getAll(DeviceIdentifiers.columnsTypes) as List<DeviceIdentifiers>
        // single fails unless exactly one row belongs to the second project.
        assertEquals(42L, stored.single { it.projectId == other.idKey }.eltenixId)
    }

    /**
     * Delegates every member to the wrapped platform except googleAdvertisingId.
     */
    private class CountingPlatform(private val platform: IPlatform) : IPlatform by platform {
        var advertisingIdReads = 0

        /**
         * Each read goes to the wrapped platform and also increments the counter.
         */
        override val googleAdvertisingId: AdvertisingIdResult
            get() = platform.googleAdvertisingId.also { advertisingIdReads++ }
    }
}
