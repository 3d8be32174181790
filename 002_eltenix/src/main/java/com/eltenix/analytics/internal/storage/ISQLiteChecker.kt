/*
 * Repairs one table by checking its rows after a failed read.
 */
package com.eltenix.analytics.internal.storage

internal interface ISQLiteChecker {
    fun checkRows(tableName: String)
}
