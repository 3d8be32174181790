/*
 * Internal contract of four no-argument operations that return nothing; its identifier callback,
 * unlike the analytics interface's, takes a non-null Long.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry

internal interface IConfigService {
    fun receiveSdkConfig()
    fun receiveUserBackendIds()
    fun receiveABConfig()
    fun resetUserBackendIds()

    var onSdkConfigUpdate: ((ConfigEntry) -> Unit)?
    var onSdkBackendIdentifierUpdate: ((Long) -> Unit)?
}
