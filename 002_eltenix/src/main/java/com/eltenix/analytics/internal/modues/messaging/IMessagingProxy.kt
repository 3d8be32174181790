package com.eltenix.analytics.internal.modues.messaging

/**
 * The messaging calls plus the logic object that carries them out once the SDK is initialized.
 */
interface IMessagingProxy : IMessaging {
    fun initialize(messagingLogic: IMessaging)
}
