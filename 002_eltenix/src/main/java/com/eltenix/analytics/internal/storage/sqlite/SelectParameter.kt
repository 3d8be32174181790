/*
 * Describes one selected column by its name and its ColumnType.
 */
package com.eltenix.analytics.internal.storage.sqlite

data class SelectParameter(val columnName: String, val columnType: ColumnType)
