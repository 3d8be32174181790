package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Sealed, so a `when` over the state can be exhaustive. Only ReferrerData carries values;
 * the other states are singletons with no data.
 */
internal sealed class ReferrerState {

    /**
     * Both timestamps are in seconds, not milliseconds.
     */
    data class ReferrerData(
        val installReferrer: String,

        /**
         * Google Play Instant flag, see
         * {@link InstallReferrerClient#getInstallReferrer()} for details
         */
        val googlePlayInstantParam: Boolean,

        /**
         * Install begin timestamp, see {@link InstallReferrerClient#getInstallReferrer()} for details
         */
        val installBeginTimeStampSeconds: Long,

        /**
         * Referrer click timestamp, see {@link InstallReferrerClient#getInstallReferrer()} for
         * details
         */
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()

    object ReceiveStateFail : ReferrerState()

    object FeatureNotSupported : ReferrerState()

    object ServiceUnavailable : ReferrerState()

    object BindNotAllowed : ReferrerState()

    /**
     * There is no implementation of install referrer service.
     */
    object NoInstallReferrerImplementation : ReferrerState()

    object ServiceDisconnected : ReferrerState()
}
