/*
 * Creates the SDK's SQLite schema by running the table creation statements and then each versioned
 * update from an SQLiteContracts instance, in ascending version order. SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade for an older one, so both paths run the same steps up to
 * version 9.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(
    context: Context,
    private val sqlContract: SQLiteContracts
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)
        // Each statement goes through execSQL, which throws on a failing statement and so stops
        // the remaining steps.
        sqlContract.createTables().forEach {
            db.execSQL(it)
        }
        sqlContract.updateV3(db).forEach {
            db.execSQL(it)
        }
        sqlContract.updateV4().forEach {
            db.execSQL(it)
        }
        // The result of updateV5 is not executed here, so this step relies on the call itself
        // changing db.
        sqlContract.updateV5(db)
        sqlContract.updateV6(db).forEach {
            db.execSQL(it)
        }
        sqlContract.updateV7().forEach {
            db.execSQL(it)
        }
        sqlContract.updateV8().forEach {
            db.execSQL(it)
        }
        sqlContract.updateV9(db).forEach {
            db.execSQL(it)
        }
    }

    // Upgrades re-run the full creation and update sequence.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    // Downgrades are ignored.
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases.
         */
        const val DATABASE_VERSION = 9
        const val DATABASE_NAME = "eltenix.db"
    }
}
