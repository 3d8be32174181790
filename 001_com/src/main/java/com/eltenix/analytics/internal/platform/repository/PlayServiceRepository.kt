package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

class PlayServiceRepository(private val referrerClient: ReferrerClient) :
    IPlayServiceRepository {
    /**
     * Only the latest start listener receives setup callbacks. Another start call replaces it.
     */
    private var startInstallReferrerListener: IInstallReferrerStartConnectionListener? = null
    private var stopInstallReferrerListener: IInstallReferrerStopConnectionListener? = null

    /**
     * This single instance is given to both startConnection and endConnection, so both calls use
     * the same listener object.
     */
    private val referrerClientListener: IReferrerClientListener =
        object :
            IReferrerClientListener {
            override fun onReferrerSetup(
                installReferrer: String,
                googlePlayInstantParam: Boolean,
                installBeginTimestampSeconds: Long,
                referrerClickTimestampSeconds: Long
            ) {
                startInstallReferrerListener?.referrerSetupFinished(
                    InstallReferrerState.InstallReferrerData(
                        installReferrer,
                        googlePlayInstantParam,
                        installBeginTimestampSeconds,
                        referrerClickTimestampSeconds
                    )
                )
            }

            override fun onReferrerSetupFail() {
                startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.ReceiveStateFail)
            }

            override fun onReferrerFeatureNotSupported() {
                startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
            }

            override fun onReferrerServiceUnavailable() {
                startInstallReferrerListener?.referrerSetupFinished(InstallReferrerState.ServiceUnavailable)
            }

            override fun onReferrerServiceDisconnected() {
                startInstallReferrerListener?.referrerServiceDisconnected()
            }

            override fun onReferrerServiceConnectionClosed() {
                stopInstallReferrerListener?.referrerConnectionClosed()
            }
        }

    override fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener) {
        try {
            // The listener is stored before connecting so that a callback fired during
            // startConnection still reaches it.
            this.startInstallReferrerListener = installReferrerListener
            referrerClient.startConnection(
                referrerClientListener
            )
        } catch (e: SecurityException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.SecurityException)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.NoInstallReferrerImplementation)
        } catch (e: DeadObjectException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.DeadObjectException)
        } catch (e: Exception) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }
    }

    override fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener) {
        try {
            referrerClient.endConnection(referrerClientListener)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.referrerServiceNoDefinition()
        } catch (e: DeadObjectException) {
            installReferrerListener.referrerObjectNotExist()
        } catch (e: Exception) {
            installReferrerListener.referrerObjectNotExist()
        }
    }
}
