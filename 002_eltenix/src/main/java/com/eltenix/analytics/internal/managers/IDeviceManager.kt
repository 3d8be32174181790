/*
 * The contract DeviceManager fulfils: per-project device identity setup and persistence, install
 * referrer delivery through a callback, app and device data, the advertising id with its tracking
 * flag, SDK version change detection, the chosen platform owner and a metadata migration that
 * takes name-value pairs.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

interface IDeviceManager {
    fun initializeDeviceId(project: Project): DeviceIdentifiers
    fun getReferrer(installReferrer: (String) -> Unit)
    fun getAppVersion(): ApplicationData
    fun getDeviceConstants(): DeviceConstants
    fun getDeviceResolution(): DeviceResolution
    fun getAdvertisingId(): AdvertisingIdResult
    fun updateIdentifiersRepository(deviceIds: DeviceIdentifiers, project: Project)
    fun checkSdkVerionsChanges(): Pair<String, String>?
    fun getDeviceOwner(): DTDPlatformOwner
    fun updateUsersForABTestMigration(projectData: Map<String, String>)
}
