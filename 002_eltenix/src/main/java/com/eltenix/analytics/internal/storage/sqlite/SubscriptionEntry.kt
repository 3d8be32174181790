/*
 * Holds the subscriptions table name and its id, projectId and restore-event flag column names.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object SubscriptionEntry {
    const val tableName: String = "subscriptions"
    const val id: String = "_id"
    const val projectId: String = "projectId"
    const val alreadySendRestoreEvent: String = "alreadySendRestoreEvent"
}
