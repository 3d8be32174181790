package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Receives the result of opening a referrer connection. Success and failure arrive through the
 * same state callback; the close callback reports the end of the connection.
 */
internal interface IReferrerStateListener {

    fun onReferrerState(referrerState: ReferrerState)

    fun onReferrerStateClose(referrerState: ReferrerState)

}
