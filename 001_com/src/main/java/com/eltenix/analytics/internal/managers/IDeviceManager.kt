/*
 * Declares the device-identity contract that DeviceManager implements: read-only platform data,
 * the advertising identifier result, and operations that persist identifiers, the SDK version and
 * A/B-test metadata.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

internal interface IDeviceManager {
    val appVersion: ApplicationData
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution
    val advertisingId: AdvertisingIdResult
    fun updateIdentifiersRepository(deviceIdentifiers: DeviceIdentifiers, project: Project)
    /**
     * Returns the project's identifiers, creating and storing them on first use.
     */
    fun initializeDeviceId(project: Project): DeviceIdentifiers
    fun getReferrer(installReferrer:(String)->Unit)
    /**
     * Yields the old and new SDK versions when they differ, otherwise null.
     */
    fun checkSdkVersionChanges():Pair<String, String>?
    fun getDeviceOwner():DTDPlatformOwner
    fun updateUsersForABTestMigration(projectData: Map<String, String>)
}
