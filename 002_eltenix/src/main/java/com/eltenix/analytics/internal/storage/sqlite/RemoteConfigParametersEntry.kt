/*
 * Defines the table name and column name constants for stored remote config parameters in the
 * SQLite storage layer, as compile-time strings.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object RemoteConfigParametersEntry {
    const val tableName = "remoteConfigParameters"
    const val id = "_id"
    const val projectId = "projectId"
    const val userId = "userId"
    const val remoteVersion = "remoteVersion"
    const val defaults = "defaults"
    const val parameters = "parameters"
    const val isInvalidated = "isInvalidated"

}
