/*
 * Holds the SQLite table name and column names for stored user rows as compile-time string
 * constants, so SQL built from them uses a single spelling of each identifier.
 */
package com.eltenix.analytics.internal.storage.sqlite

object UserEntry {
    internal const val tableName = "users"
    internal const val id = "_id"
    internal const val projectId = "projectId"
    internal const val level = "level"
    internal const val sessionId = "sessionId"
    internal const val userId = "userId"
    internal const val previousUserId = "previousUserId"
    internal const val lastForegroundTime = "lastForegroundTime"
    internal const val lastBackgroundTime = "lastBackgroundTime"
    internal const val isDefaultUser = "isDefaultUser"
    internal const val isResourceAggregationEnable = "isResourceAggregationEnable"
}
