package com.eltenix.analytics.internal.platform.repository.playservice

/**
 * Receives the result of opening a referrer connection. Success and failure arrive through the
 * same setup callback.
 */
internal interface IInstallReferrerStartConnectionListener {

    fun referrerSetupFinished(installReferrerState: InstallReferrerState)

    fun referrerServiceNoDefinition()

    fun referrerServiceDisconnected()

}
