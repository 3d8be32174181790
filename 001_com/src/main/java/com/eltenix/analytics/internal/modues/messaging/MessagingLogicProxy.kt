/*
 * Forwards push-token, push-receive and push-open events to the IMessaging set by initialize,
 * running each call on QueueManager's incoming queue. While no implementation is set, the event is
 * dropped and an error is logged instead.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

class MessagingLogicProxy : IMessagingProxy {
    /**
     * Null until initialize runs. Each queued block reads this field when it runs, so an event
     * queued earlier still reaches an implementation set before the block runs.
     */
    private var messagingLogic: IMessaging? = null

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {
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

    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }
}
