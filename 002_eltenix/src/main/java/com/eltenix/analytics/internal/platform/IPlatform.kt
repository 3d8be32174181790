package com.eltenix.analytics.internal.platform

import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener

/**
 * What the device and the host application tell about themselves, as DeviceManager reads it.
 */
internal interface IPlatform {
    /**
     * Asked afresh on each read; blocks while the ad service answers.
     */
    val googleAdvertisingId: AdvertisingIdResult
    val huaweiTokenData: HuaweiTokenData
    val deviceConstants: DeviceConstants
    val applicationData: ApplicationData
    val deviceResolution: DeviceResolution

    /**
     * Connects to the store's install-referrer service, reports the answer to listener and then
     * closes the connection.
     */
    fun getInstallReferrer(listener: IReferrerStateListener)
}
