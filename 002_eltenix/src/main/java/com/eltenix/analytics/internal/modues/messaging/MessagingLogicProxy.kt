/*
 * Forwards push calls to an IMessaging set by initialize, running each call inside
 * QueueManager.runIncoming. Until initialize runs, each call only logs an error that names the
 * method.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class MessagingLogicProxy : IMessagingProxy {

    private var messagingLogic: IMessaging? = null

    /**
     * Checks nothing itself; it only logs the not-initialized error for the given method name.
     */
    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
    }

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {
            // The elvis branch runs only when messagingLogic is null, because pushToken returns
            // Unit, never null.
            messagingLogic?.pushToken(token, isAllowed) ?: validateInitialization("pushToken")
        }
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {
            messagingLogic?.pushReceive(timestamp, pushId) ?: validateInitialization("pushReceive")
        }
    }

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        QueueManager.runIncoming {
            messagingLogic?.pushOpened(timestamp, pushId, button) ?: validateInitialization("pushOpened")
        }
    }
}
