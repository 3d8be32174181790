/*
 * Contract for recording push-notification token, delivery and open events.
 */
package com.eltenix.analytics.internal.modues.messaging

interface IMessaging {
    fun pushToken(token: String, isAllowed: Boolean)
    fun pushReceive(timestamp: Long, pushId: Int)
    fun pushOpened(timestamp: Long, pushId: Int, button: String?)
}
