/*
 * Wraps the Play install referrer client: startConnection binds to the service and maps its
 * response code to one IReferrerClientListener callback, and endConnection closes a ready binding
 * and reports the close. Both methods share one lazily built client. Service results reach the
 * listener through QueueManager.runIncoming, while the close report is made directly on the
 * caller's thread.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class ReferrerClient(private val context: Context) {

    /**
     * Built once on first access and then reused; NONE mode takes no lock.
     */
    private val installReferrerClient: InstallReferrerClient? by lazy(LazyThreadSafetyMode.NONE) {
        InstallReferrerClient.newBuilder(context).build()
    }

    /**
     * Returns at once; the outcome arrives later through referrerListener.
     */
    fun startConnection(referrerListener: IReferrerClientListener) {
        installReferrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Reading the referrer and every listener call below go through the queue, so the
                // listener is never called from inside this callback.
                QueueManager.runIncoming {
                    try {
                        // Any other response code, such as a developer error, is a failed setup.
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Reading the details can throw, and any throw in this when block
                                // is caught below.
                                val response = installReferrerClient?.installReferrer
                                response?.apply {
                                    // Within apply these names resolve to the response's getters,
                                    // so the values are copied into locals before the listener
                                    // call is queued.
                                    val installReferrer = installReferrer
                                    val googlePlayInstantParam = googlePlayInstantParam
                                    val installBeginTimestampSeconds =
                                        installBeginTimestampSeconds
                                    val referrerClickTimestampSeconds = referrerClickTimestampSeconds

                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerSetup(
                                            installReferrer = installReferrer,
                                            googlePlayInstantParam = googlePlayInstantParam,
                                            installBeginTimestampSeconds = installBeginTimestampSeconds,
                                            referrerClickTimestampSeconds = referrerClickTimestampSeconds
                                        )
                                    }
                                }?:run{
                                    // An OK code with no details object still counts as a failed
                                    // setup.
                                    QueueManager.runIncoming {
                                        referrerListener.onReferrerSetupFail()
                                    }
                                }
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                QueueManager.runIncoming {
                                    referrerListener.onReferrerFeatureNotSupported()
                                }
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                QueueManager.runIncoming {
                                    referrerListener.onReferrerServiceUnavailable()
                                }
                            }
                            else -> QueueManager.runIncoming {
                                referrerListener.onReferrerSetupFail()
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        // Errors while handling the response are reported as service unavailable,
                        // not as a failed setup.
                        QueueManager.runIncoming {
                            referrerListener.onReferrerServiceUnavailable()
                        }
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                QueueManager.runIncoming {
                    // Forwarded without any reconnect attempt.
                    referrerListener.onReferrerServiceDisconnected()
                }
            }
        })
    }

    fun endConnection(referrerListener: IReferrerClientListener) {
        // Closes only a client that is ready, so a call before setup finishes, or a second call,
        // skips endConnection.
        if (installReferrerClient?.isReady == true) {
            installReferrerClient?.endConnection()
        }
        // Reported on every call, synchronously and without the queue, even when no connection was
        // open.
        referrerListener.onReferrerServiceConnectionClosed()
    }

}
