/*
 * Contract for wiring identifier, user counting and initialization-complete listeners to a logic
 * broadcaster, and for signalling that initialization has finished.
 */
package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

internal interface IAnalyticsObserver {
    fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?)
    fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster)
    fun addUserCountingListener(userCountingListener: IUserCountingListener)
    fun setInitializationCallBack(callback: (() -> Unit)?)
    fun finishInitialization()
}
