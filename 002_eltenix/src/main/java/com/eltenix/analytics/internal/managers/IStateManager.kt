package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

/**
 * Holds the active project, user and device identifiers that the rest of the SDK reads.
 */
internal interface IStateManager {

    val activeProject: Project
    fun getActiveUser(): User
    val activeDeviceIdentifiers: DeviceIdentifiers
    val allUsers: List<User>
    /**
     * Users of the active project other than the active user.
     */
    val inactiveProjectUsers: List<User>

    // User
    fun replaceUserId(user: User, userId: String)
    fun activateUser(userId: String)

    /**
     * Sends the eltenix ids as null when the device identifiers are not valid, and adds the
     * platform key.
     */
    fun getIdentifiers(user: User): Identifiers
    /**
     * Returns the eltenix ids whatever the validity flag, with no platform key.
     */
    fun getAllIdentifiers(user: User): Identifiers

    // misc
    val version: Versions
    val appData: ApplicationData
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution
    val advertisingId: AdvertisingIdResult
    fun getReferrerData(installReferrer: (String) -> Unit)
    val deviceOwner: DTDPlatformOwner

    fun changeValidStateOfDeviceIdentifiers(state: Boolean)
    /**
     * Null arguments clear the stored ids.
     */
    fun updateDeviceIdentifiers(eltenixId: Long?, crossPlatformEltenixId: Long?, eltenixIdTimestamp: Long?)

    val platformKey: String?
    val reportMemorySize: Long
}
