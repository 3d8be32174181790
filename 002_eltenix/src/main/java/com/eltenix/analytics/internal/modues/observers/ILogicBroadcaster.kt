/*
 * Exposes settable hooks for backend id and user counting events, plus forceUpdate.
 */
package com.eltenix.analytics.internal.modues.observers

internal interface ILogicBroadcaster {
    var onBackendIdentifiersUpdate: ((Long?) -> Unit)?
    fun forceUpdate()
    var userCounting: ((isCounting: Boolean) -> Unit)?
}
