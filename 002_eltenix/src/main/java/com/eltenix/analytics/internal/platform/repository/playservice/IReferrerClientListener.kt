/*
 * Callbacks that ReferrerClient calls with a connection's outcome: onReferrerSetup carries the
 * referrer details, and the others report each failure or close.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal interface IReferrerClientListener {

    fun onReferrerSetup(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimestampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onReferrerSetupFail()

    fun onReferrerFeatureNotSupported()

    fun onReferrerServiceUnavailable()

    fun onReferrerServiceDisconnected()

    fun onReferrerServiceConnectionClosed()

}
