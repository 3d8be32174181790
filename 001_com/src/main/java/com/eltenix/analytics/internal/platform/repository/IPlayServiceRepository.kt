/*
 * Both calls return nothing, so any outcome reaches the caller only through the listener it passes
 * in.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerStateListener

/**
 * Opens and closes the connection to the store's install-referrer service.
 */
internal interface IPlayServiceRepository {
    /**
     * Connection state is reported to installReferrerListener, not returned.
     */
    fun startInstallReferrerConnection(installReferrerListener: IReferrerStateListener)
    fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener)
}
