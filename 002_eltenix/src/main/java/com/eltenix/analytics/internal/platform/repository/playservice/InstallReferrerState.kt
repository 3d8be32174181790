package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Sealed, so a `when` over the state can be exhaustive. Only InstallReferrerData carries values;
 * the other states are singletons with no data.
 */
internal sealed class InstallReferrerState {

    /**
     * Both timestamps are in seconds, not milliseconds.
     */
    data class InstallReferrerData(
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
    ) : InstallReferrerState()

    object ReceiveStateFail : InstallReferrerState()

    object FeatureNotSupported : InstallReferrerState()

    object ServiceUnavailable : InstallReferrerState()

    object SecurityException : InstallReferrerState()

    /**
     * There is no implementation of install referrer service.
     */
    object NoInstallReferrerImplementation : InstallReferrerState()

    object DeadObjectException : InstallReferrerState()
}
