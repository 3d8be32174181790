/*
 * Serves the device, screen, application and advertising data that IPlatform exposes, each from a
 * repository held by one RepositoryDI built from the context. The three lazy values are filled on
 * first read. Both ad identifiers go to their repository on every read. getInstallReferrer wraps
 * the caller's listener: the first referrer answer is passed on, the connection is then closed,
 * and the outcome of closing is also reported through that listener.
 */
package com.eltenix.analytics.internal.platform

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerState

/**
 * Assembles the platform data from the repositories of RepositoryDI. The device constants, the
 * screen and the application data are read once (the root check runs a shell command); the
 * advertising id is asked afresh on each read, since the user may reset it.
 */
internal class Platform(context: Context) : IPlatform {
    private val repositoryDI = RepositoryDI(context)

    override val googleAdvertisingId: AdvertisingIdResult
        get() = repositoryDI.googleApiRepository.getAdvertisingId()

    /**
     * Like the Google id, this is read through the repository each time, with no caching here.
     */
    override val huaweiTokenData: HuaweiTokenData
        get() = repositoryDI.huaweiApiRepository.getHuaweiTokenData()

    /**
     * With PUBLICATION, threads reading at the same moment may each run this block, root check
     * included. All of them then see the single value that was stored first.
     */
    override val deviceConstants: DeviceConstants by lazy(LazyThreadSafetyMode.PUBLICATION) {
        with(repositoryDI.deviceRepository) {
            DeviceConstants(
                androidId = getAndroidId(),
                deviceVersionKey = getDeviceVersionKey(),
                eltenixUDID = getEltenixUDID(),
                isRooted = isRooted(),
                language = getLanguage(),
                macAddress = getMacAddress(),
                manufacturer = getManufacturer(),
                model = getModel(),
                odin = getODIN(),
                osKey = getOsKey(),
                timezoneOffset = getTimezoneOffset(),
                userAgent = getUserAgent(),
                deviceType = getDeviceType()
            )
        }
    }

    override val applicationData: ApplicationData by lazy(LazyThreadSafetyMode.PUBLICATION) {
        repositoryDI.applicationRepository.applicationData
    }

    /**
     * Cached the same way as deviceConstants; later changes to the screen are not picked up.
     */
    override val deviceResolution: DeviceResolution by lazy(LazyThreadSafetyMode.PUBLICATION) {
        with(repositoryDI.deviceRepository) {
            DeviceResolution(
                screenDPI = getScreenDPI(),
                screenInches = getScreenInches(),
                screenResolution = getScreenResolution()
            )
        }
    }

    override fun getInstallReferrer(listener: IReferrerStateListener) {
        val playServiceRepository = repositoryDI.playServiceRepository
        // The caller hears onReferrerState with the answer, then onReferrerStateClose with the
        // outcome of closing or with the close reported by the repository.
        playServiceRepository.startInstallReferrerConnection(object : IReferrerStateListener {
            override fun onReferrerState(referrerState: ReferrerState) {
                listener.onReferrerState(referrerState)
                // The referrer is read once, so the connection is closed after the first answer.
                playServiceRepository.stopInstallReferrerConnection(object : IInstallReferrerStopConnectionListener {
                    // Each stop outcome becomes a close state. No service definition gives
                    // NoInstallReferrerImplementation, and a missing client object gives
                    // ServiceDisconnected. A normal close repeats the state just received, e.g.
                    // the same ReferrerData.
                    override fun referrerServiceNoDefinition() {
                        listener.onReferrerStateClose(ReferrerState.NoInstallReferrerImplementation)
                    }

                    override fun referrerConnectionClosed() {
                        listener.onReferrerStateClose(referrerState)
                    }

                    override fun referrerObjectNotExist() {
                        listener.onReferrerStateClose(ReferrerState.ServiceDisconnected)
                    }
                })
            }

            override fun onReferrerStateClose(referrerState: ReferrerState) {
                // Passed to the caller unchanged, with no stop call made from this path.
                listener.onReferrerStateClose(referrerState)
            }
        })
    }
}
