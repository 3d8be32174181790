package com.eltenix.analytics.internal.storage

import android.database.sqlite.SQLiteDatabase
import com.eltenix.analytics.internal.logger.Logger

/**
 * Called after a failed read of a table: reads the rows one by one and deletes those that still
 * cannot be read (for example a row too large for the cursor window), so later reads succeed.
 */
internal class SQLiteChecker(private val database: SQLiteDatabase) : ISQLiteChecker {

    override fun checkRows(tableName: String) {
        val ids = ArrayList<Long>()
        database.query(tableName, arrayOf("_id"), null, null, null, null, "_id").use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
        }
        ids.forEach { id ->
            val args = arrayOf(id.toString())
            try {
                database.query(tableName, null, "_id = ?", args, null, null, null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        for (i in 0 until cursor.columnCount) cursor.getType(i)
                    }
                }
            } catch (exception: RuntimeException) {
                Logger.error("[Database Module] row $id of $tableName can't be read and is removed", exception)
                database.delete(tableName, "_id = ?", args)
            }
        }
    }
}
