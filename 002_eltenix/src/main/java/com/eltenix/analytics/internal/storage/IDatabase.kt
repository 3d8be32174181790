/*
 * Table-level database access for the repositories: values and where-conditions are passed as
 * EventParam lists, and delete uses RemoverPattern to choose between matching the given values and
 * excluding them.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords

internal interface IDatabase {
    fun insert(tableName: String, values: List<EventParam>): Long

    fun update(tableName: String, whereValues: List<EventParam>, updateValues: List<EventParam>): Int

    fun select(
        tableName: String,
        tableColumns: List<SelectParameter>,
        selectParameters: List<EventParam>
    ): List<SelectRecords>

    fun delete(tableName: String, whereValues: List<EventParam>, removerPattern: RemoverPattern): Int

    fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int
}
