/*
 * Implements IDatabase over one writable SQLiteDatabase, which is taken from the helper at
 * construction, so the database is opened or created then. Inserts and updates turn EventParam
 * lists into ContentValues. Where clauses are built as text with "?" placeholders, and their
 * values are passed separately as bound string arguments. Selects are ordered by _id and return
 * whatever rows were read before any error. Deletes with two or more parameters run in one
 * transaction, in batches of 500 ids.
 */
package com.eltenix.analytics.internal.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlCommand
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.storage.sqlite.addValues
import com.eltenix.analytics.internal.storage.sqlite.toStringArray

internal class SQLiteProvider(sqLiteOpenHelper: SQLiteOpenHelper) : IDatabase {
    private val database: SQLiteDatabase = sqLiteOpenHelper.writableDatabase
    /**
     * Lazy, so the checker is only built the first time a select on events or reports throws.
     */
    private val sqlChecker: ISQLiteChecker by lazy { SQLiteChecker(database) }

    /**
     * Extract String value for _ID field from EventParam.
     * Supports SqlValue.Int and SqlValue.Long types.
     *
     * @param param The EventParam containing _ID value
     * @return String representation of _ID for use in SQL queries
     * @throws IllegalStateException if _ID has unsupported type
     */
    private fun extractIdString(param: EventParam): String {
        // Only integer values are accepted. For example, SqlValue.Long(42) yields "42", which is
        // later bound as a string argument in the IN clause.
        return when (val sqlValue = param.value) {
            is SqlValue.Int -> sqlValue.anInt.toString()
            is SqlValue.Long -> sqlValue.aLong.toString()
            else -> throw IllegalStateException(
                "Cannot use EventParam '${param.name}' with value type ${sqlValue::class.simpleName} " +
                "as _ID"
            )
        }
    }

    override fun insert(tableName: String, values: List<EventParam>): Long {
        val contentValues = ContentValues().addValues(values)
        return database.insert(tableName, null, contentValues)
    }

    override fun update(
        tableName: String,
        whereValues: List<EventParam>,
        updateValues: List<EventParam>
    ): Int {
        val queryBuilder = StringBuilder()
        val parametersList = ArrayList<String?>()
        val valuesToUpdate = whereValues.toMutableList()

        val contentValues = ContentValues().addValues(updateValues)

        // Every where parameter is appended to the same builder and argument list, always with
        // RemoverPattern.JEST_ONE. How conditions are joined is decided by parseWhereParameter.
        valuesToUpdate.forEach {
            SqlCommand.parseWhereParameter(it, queryBuilder, parametersList, RemoverPattern.JEST_ONE)
        }

        val whereClause = queryBuilder.toString()
        val parameters = parametersList.toTypedArray()
        return database.update(tableName, contentValues, whereClause, parameters)
    }

    override fun select(
        tableName: String,
        tableColumns: List<SelectParameter>,
        selectParameters: List<EventParam>
    ): List<SelectRecords> {

        val columns = tableColumns.map { it.columnName }.toTypedArray()
        val selectionParam = selectParameters.toStringArray()
        // The selection text and its arguments are derived from the same list, so their
        // placeholder order and argument order must match.
        val selection = with(SqlCommand) { selectParameters.createSelection() }
        val order = "_id"
        var cursor: Cursor? = null
        val records = ArrayList<SelectRecords>()
        try {
            cursor = database.query(tableName, columns, selection, selectionParam, null, null, order)
            while (cursor.moveToNext()) {
                val record = SqlCommand.getRecord(cursor, tableColumns)
                records.add(SelectRecords(record))
            }
        } catch (exception: RuntimeException) {
            // Errors are not rethrown, and records read before the failure are still returned. For
            // events and reports the checker is called with the table name; other tables only log
            // the error.
            if (tableName == "events" || tableName == "reports") {
                sqlChecker.checkRows(tableName)
            } else {
                Logger.error("[Database Module] select err:", exception)
            }
        } finally {
            // The cursor may still be null if query threw, hence the null-safe close.
            cursor?.close()
        }

        return records
    }

    override fun delete(
        tableName: String,
        whereValues: List<EventParam>,
        removerPattern: RemoverPattern
    ): Int {
        // An empty list returns 0 without touching the database, so no clause with zero conditions
        // is ever built.
        if (whereValues.isEmpty()) {
            return 0
        }

        // Если только один параметр, используем параметризованный запрос
        if (whereValues.size == 1) {
            val queryBuilder = StringBuilder()
            val parametersList = ArrayList<String?>()
            // Only the single-parameter path honours the caller's removerPattern.
            SqlCommand.parseWhereParameter(whereValues.first(), queryBuilder, parametersList, removerPattern)
            val whereClause = queryBuilder.toString()
            val parameters = parametersList.toTypedArray()
            return database.delete(tableName, whereClause, parameters)
        }

        // Для массового удаления (>= 2 параметров) используем параметризованные запросы по _ID
        // Извлекаем только _ID значения
        val ids = whereValues.map { extractIdString(it) }

        // Ids are extracted before the transaction starts, so a non-integer parameter throws
        // before anything is deleted.
        var totalDeleted = 0
        // If any batch throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the earlier batches too.
        database.beginTransaction()
        try {
            // Удаляем порциями по 500 записей
            ids.chunked(500).forEach { chunk ->
                val whereClause = "_id IN (${chunk.joinToString(",") { "?" }})"
                val whereArgs = chunk.toTypedArray()
                // For 1200 ids, chunked gives batches of 500, 500 and 200. Each batch becomes "_id
                // IN (?,?,…)" with one placeholder per id, and the counts are summed.
                val deleted = database.delete(tableName, whereClause, whereArgs)
                totalDeleted += deleted
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return totalDeleted
    }

    override fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int {
        val queryBuilder = StringBuilder()
        val parametersList = ArrayList<String>()
        // Only the values are bound. The column name is written directly into the SQL text.
        queryBuilder.append("$columnName IN (")
        val size: Int = whereValues.size
        // For three ids this builds "col IN (?, ?, ?)": the loop adds size - 1 placeholders, and
        // the closing "?)" adds the last.
        for (i in 1 until size) {
            queryBuilder.append("?, ")
        }
        queryBuilder.append("?)")
        whereValues.forEach {
            parametersList.add(it.toString())
        }
        val whereClause = queryBuilder.toString()
        return database.delete(tableName, whereClause, parametersList.toTypedArray())
    }

}
