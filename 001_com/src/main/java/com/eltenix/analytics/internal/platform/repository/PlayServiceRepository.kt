/*
 * Wraps ReferrerClient's install-referrer connection so callers receive ReferrerState values
 * instead of raw callbacks or thrown exceptions. One shared referrerClientListener turns each
 * client callback into a state and forwards it to whatever listener is stored in the fields.
 * startInstallReferrerConnection must store its listener before connecting so results have
 * somewhere to go. Exceptions thrown synchronously by start or end are also mapped to states or
 * listener calls, so callers get one reporting channel for both.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

internal class PlayServiceRepository(private val referrerClient: ReferrerClient) :
    IPlayServiceRepository {
    /**
     * Written by startInstallReferrerConnection and read by each setup callback; a later start
     * call replaces it, so only the latest caller hears results.
     */
    private var startInstallReferrerListener: IReferrerStateListener? = null
    private var stopInstallReferrerListener: IInstallReferrerStopConnectionListener? = null

    /**
     * The same listener instance is handed to both startConnection and endConnection.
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
                // If no start listener has been stored, the referrer data is dropped.
                startInstallReferrerListener?.onReferrerState(
                    ReferrerState.ReferrerData(
                        installReferrer,
                        googlePlayInstantParam,
                        installBeginTimestampSeconds,
                        referrerClickTimestampSeconds
                    )
                )
            }

            override fun onReferrerSetupFail() {
                startInstallReferrerListener?.onReferrerState(ReferrerState.ReceiveStateFail)
            }

            override fun onReferrerFeatureNotSupported() {
                startInstallReferrerListener?.onReferrerState(ReferrerState.FeatureNotSupported)
            }

            override fun onReferrerServiceUnavailable() {
                startInstallReferrerListener?.onReferrerState(ReferrerState.ServiceUnavailable)
            }

            override fun onReferrerServiceDisconnected() {
                startInstallReferrerListener?.onReferrerState(ReferrerState.ServiceDisconnected)
            }

            override fun onReferrerServiceConnectionClosed() {
                stopInstallReferrerListener?.referrerConnectionClosed()
            }
        }

    override fun startInstallReferrerConnection(installReferrerListener: IReferrerStateListener) {
        // Catches run most specific first: SecurityException means binding is not allowed,
        // NoClassDefFoundError means referrer classes are absent at runtime, DeadObjectException
        // means the service died, and any other Exception counts as not supported; other Errors
        // still propagate.
        try {
            // Stored before startConnection so callbacks fired during or right after the call can
            // reach it.
            this.startInstallReferrerListener = installReferrerListener
            referrerClient.startConnection(
                referrerClientListener
            )
        } catch (e: SecurityException) {
            installReferrerListener.onReferrerState(ReferrerState.BindNotAllowed)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onReferrerState(ReferrerState.NoInstallReferrerImplementation)
        } catch (e: DeadObjectException) {
            installReferrerListener.onReferrerState(ReferrerState.ServiceDisconnected)
        } catch (e: Exception) {
            installReferrerListener.onReferrerState(ReferrerState.FeatureNotSupported)
        }
    }

    override fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener) {
        // Failures while ending are reported through the passed listener; DeadObjectException and
        // any other Exception both map to referrerObjectNotExist.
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
