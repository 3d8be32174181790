/*
 * Holds the table and column names for the stored SdkTools record; SelectRecords matches on this
 * table name.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal object SdkToolsEntry {
    const val tableName = "sdkTools"
    const val id = "_id"
    const val metadata = "metadata"
}
