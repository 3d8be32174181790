package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

/**
 * Keeps whether the subscription history of the active project still needs to be sent.
 */
internal interface ISubscriptionService {
    fun isNeedRestoreHistory(): Boolean
    fun markAsSendRestoredHistory()
    fun resetHistoryMark()
    fun isHistoryNeedReset(config: ConfigEntry): Boolean
}
