/*
 * Defines the analytics SQLite schema as DDL strings, plus the schema-step helpers that bring an
 * existing database up to date. createTables returns the statements for a fresh database. It
 * leaves out the abTest tables, autoPurchasesMarks, remoteConfigParameters, and the columns added
 * later by ALTER statements. Each updateVn returns the statements for one step, except updateV5,
 * which runs its rebuild directly on the db it is given. Several steps first inspect the live
 * schema (column names or index list) and return nothing if the change is already present, so they
 * can be run again without raising duplicate-column errors.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import android.provider.BaseColumns._ID

/**
 * Implements BaseColumns only to get _ID, the standard "_id" name that every table here uses as
 * its AUTOINCREMENT primary key. The object holds no mutable state, only DDL strings.
 */
@Suppress("ClassName")
object SQLiteContracts : BaseColumns {

    /**
     * Each statement uses CREATE TABLE IF NOT EXISTS, so tables that already exist are skipped.
     * The order puts projects before users and users before the tables whose foreign keys point at
     * them. users is built through createUserTable so that updateV5's temporary copy gets exactly
     * the same columns.
     */
    internal fun createTables(): List<String> = listOf(
        createTableProjects,
        createUserTable("users"),
        createTableEvents,
        createTableReports,
        createTableLevelResources,
        createTableCurrencyAccrualResources,
        createTableDeviceIdentifiers,
        createElteNixUuidEntry,
        createTablePaymentMarks,
        createTableTutorialMarks,
        createPeopleCardEntry,
        createTableMessagingCategory,
        createSdkToolsTable,
        createSubscriptionTable
    )

    /**
     * Finds the current columns of deviceIdentifiers by preparing SELECT * and reading the
     * cursor's columnNames. No row has to be fetched, so this also works on an empty table. The
     * table must already exist, or rawQuery throws a no-such-table SQLiteException.
     */
    internal fun updateV3(db: SQLiteDatabase): List<String> {
        val query = "SELECT * FROM deviceIdentifiers"
        val c: Cursor = db.rawQuery(query, null)
        val columnNames = c.columnNames
        c.close()

        // contains is an exact, case-sensitive match against the column names. For example,
        // columns [_id, projectId, …, uuid] without eltenixIdTimestamp yield the one ALTER
        // statement.
        return if (!columnNames.asSequence().contains("eltenixIdTimestamp")) {
            listOf(updateIdentifiersTable)
        } else {
            // An empty list means the column is already present, so running this step a second
            // time issues no ALTER, which would otherwise fail as a duplicate column.
            emptyList()
        }
    }

    /**
     * abTestExperimentsState references abTestExperiments(_id), so it is listed after that table.
     */
    internal fun updateV4(): List<String> = listOf(
        createTableAbTestsProject,
        createTableAbTestExperiments,
        createTableAbTestExperimentsState
    )

    internal fun updateV5(db: SQLiteDatabase) {
        val query = "PRAGMA INDEX_LIST('users')"
        val c: Cursor = db.rawQuery(query, null)
        var indexString = ""
        if (c.moveToFirst()) {
            do {
                // Each row overwrites indexString, so only the last index name survives. The code
                // only needs to know whether any row had a name, not which indexes they were.
                indexString = c.getString(c.getColumnIndex("name"))
            } while (c.moveToNext())
        }
        c.close()

        if (indexString.isNotEmpty()) {
            val tempTable = "usersTemp"
            val createTempTable = createUserTable(tempTable)

            db.execSQL(createTempTable)
            // INSERT … SELECT * copies by column position. It therefore needs users to have the
            // same number and order of columns as createUserTable defines. Copying _id along with
            // the other columns keeps values such as userId = 7 in events, reports and the other
            // child tables pointing at the same user.
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            // After the rename, usersTemp no longer exists, so a later run that finds an index
            // would create it afresh.
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Follows the same column-presence pattern as updateV3, this time checking deviceIdentifiers
     * for isValid.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val query = "SELECT * FROM deviceIdentifiers"
        val c: Cursor = db.rawQuery(query, null)
        val columnNames = c.columnNames
        c.close()

        return if (!columnNames.asSequence().contains("isValid")) {
            listOf(updateIdentifiersTableAddIsValidField)
        } else {
            emptyList()
        }
    }

    /**
     * Adds autoPurchasesMarks, which has the same projectId/orderId shape as paymentMarks but is
     * kept as a separate table.
     */
    internal fun updateV7(): List<String> = listOf(
        createTableAutoPurchasesMarks
    )

    /**
     * Adds the table RemoteConfigParameters is stored in.
     */
    internal fun updateV8(): List<String> = listOf(
        createTableRemoteConfigParameters
    )

    /**
     * Same presence check as updateV3, here for the isInvalidated column of remoteConfigParameters.
     */
    internal fun updateV9(db: SQLiteDatabase): List<String> {
        // As in updateV3, SELECT * is used only to learn the column names. remoteConfigParameters
        // must already exist, so updateV8 has to have run first.
        val query = "SELECT * FROM ${RemoteConfigParametersEntry.tableName}"
        val c: Cursor = db.rawQuery(query, null)
        val columnNames = c.columnNames
        c.close()

        return if (!columnNames.asSequence().contains(RemoteConfigParametersEntry.isInvalidated)) {
            listOf(updateRemoteConfigParametersAddIsInvalidatedField)
        } else {
            emptyList()
        }
    }

    /**
     *    table "projects"
     */
    private val createTableProjects = """CREATE TABLE IF NOT EXISTS projects (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "applicationKey TEXT NOT NULL UNIQUE,\n" +
            "activeUserId INTEGER,\n" +
            "trackingAvailable INTEGER,\n" +
            "applicationBundle TEXT,\n" +
            "applicationVersion TEXT,\n" +
            "applicationBuildVersion TEXT,\n" +
            "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
            "isReferralSent TEXT,\n" +
            "savedTime INTEGER,\n" +
            "categoriesVersion INTEGER,\n" +
            "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
            ");"
    /**
     *   table "users"
     */
    private fun createUserTable(tableName: String) : String =
        """CREATE TABLE IF NOT EXISTS ${tableName} (""" +
                "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (${_ID}),\n" +
                "level INTEGER DEFAULT 1 NOT NULL,\n" +
                "sessionId INTEGER,\n" +
                "userId TEXT,\n" +
                "previousUserId TEXT,\n" +
                "lastForegroundTime INTEGER,\n" +
                "lastBackgroundTime INTEGER,\n" +
                "isDefaultUser INTEGER,\n" +
                "isResourceAggregationEnable INTEGER \n" +
                ");"

    /**
     *     table "events"
     */
    private val createTableEvents = """CREATE TABLE IF NOT EXISTS events (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(${_ID}),\n" +
            "code TEXT,\n" +
            "eventJson TEXT\n" +
            ");"
    /**
     *    table "reports"
     */
    private val createTableReports = """CREATE TABLE IF NOT EXISTS reports (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(${_ID}),\n" +
            "packagesJson TEXT,\n" +
            "uuid TEXT DEFAULT '{}' NOT NULL\n" +
            ");"
    /**
     *     table "levelResource"
     */
    private val createTableLevelResources = """CREATE TABLE IF NOT EXISTS levelResource (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(${_ID}),\n" +
            "type INTEGER NOT NULL,\n" +
            "name TEXT,\n" +
            "amount INTEGER NOT NULL\n" +
            ");"
    /**
     *    table "currencyAccrualResources"
     */
    private val createTableCurrencyAccrualResources = """CREATE TABLE IF NOT EXISTS currencyAccrualResources (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(${_ID}),\n" +
            "type INTEGER NOT NULL,\n" +
            "name TEXT,\n" +
            "amount INTEGER NOT NULL,\n" +
            "source TEXT,\n" +
            "timestamp INTEGER NOT NULL\n" +
            ");"
    /**
     *    table "deviceIdentifiers"
     */
    private val createTableDeviceIdentifiers = "CREATE TABLE IF NOT EXISTS deviceIdentifiers (" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (${_ID}),\n" +
            "deviceIdentifier TEXT,\n" +
            "previousDeviceIdentifier TEXT,\n" +
            "eltenixId INTEGER,\n" +
            "crossPlatformEltenixId INTEGER,\n" +
            "uuid TEXT\n" +
            ");"
    /**
     *    table "elteNixUuid"
     */
    private val createElteNixUuidEntry = "CREATE TABLE IF NOT EXISTS elteNixUuid (" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "uuid TEXT\n" +
            ");"
    /**
     *    table "paymentMarks"
     */
    private val createTablePaymentMarks = "CREATE TABLE IF NOT EXISTS paymentMarks (" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(${_ID}),\n" +
            "orderId TEXT\n" +
            ");"
    /**
     *    table "autoPurchasesMarks"
     */
    private val createTableAutoPurchasesMarks = "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (" +
        "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(${_ID}),\n" +
        "orderId TEXT\n" +
        ");"
    /**
     *    table "tutorialMarkEntry"
     */
    private val createTableTutorialMarks = """CREATE TABLE IF NOT EXISTS tutorialMarkEntry (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(${_ID}),\n" +
            "step INTEGER\n" +
            ");"
    /**
     *    table "peopleCards"
     */
    private val createPeopleCardEntry = """CREATE TABLE IF NOT EXISTS peopleCards (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(${_ID}),\n" +
            "json TEXT DEFAULT '[]',\n" +
            "updated INTEGER DEFAULT 0 NOT NULL,\n" +
            "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
            "changedKeys TEXT\n" +
            ");"
    /**
     *    table "messagingCategory"
     */
    private val createTableMessagingCategory = """CREATE TABLE IF NOT EXISTS messagingCategory (""" +
            "\n${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "identifier TEXT,\n" +
            "buttons TEXT);"
    /**
     *    table "sdkTools"
     */
    private val createSdkToolsTable = """CREATE TABLE IF NOT EXISTS sdkTools (""" +
            "\n${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "metadata TEXT DEFAULT '[]');"
    /**
     *    table "subscriptions"
     */
    private val createSubscriptionTable = """CREATE TABLE IF NOT EXISTS subscriptions (""" +
            "\n${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (${_ID}),\n" +
            "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
            ");"
    /**
     *    table "abTestProject"
     */
    private val createTableAbTestsProject = """CREATE TABLE IF NOT EXISTS abTestProject (""" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (${_ID}),\n" +
            "version INTEGER NOT NULL,\n" +
            "userProperties TEXT\n" +
            ");"
    /**
     *    table "abTestExperiments"
     */
    private val createTableAbTestExperiments = """CREATE TABLE IF NOT EXISTS abTestExperiments (""" +
            "\n${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (${_ID}),\n" +
            "experimentId INTEGER,\n" +
            "creationDate INTEGER, \n" +
            "updateDate INTEGER, \n" +
            "completionDate INTEGER, \n" +
            "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
            "parameters TEXT, \n" +
            "conditions TEXT \n" +
            ");"
    /**
     *    table "abTestExperimentsState"
     */
    private val createTableAbTestExperimentsState = "CREATE TABLE IF NOT EXISTS abTestExperimentsState (" +
            "\n${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
            "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(${_ID}) ,\n" +
            "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(${_ID}) ,\n" +
            "runAbility TEXT, \n" +
            "involvement TEXT \n" +
            ");"

    /**
     *    table "remoteConfigParameters"; isInvalidated is added by updateV9
     */
    private val createTableRemoteConfigParameters =
        "CREATE TABLE IF NOT EXISTS ${RemoteConfigParametersEntry.tableName} (" +
            "${_ID} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "${RemoteConfigParametersEntry.projectId} INTEGER CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects(${_ID}),\n" +
            "${RemoteConfigParametersEntry.userId} INTEGER CONSTRAINT remoteConfigParameters_users_id_fk REFERENCES users(${_ID}),\n" +
            "${RemoteConfigParametersEntry.remoteVersion} INTEGER,\n" +
            "${RemoteConfigParametersEntry.defaults} TEXT,\n" +
            "${RemoteConfigParametersEntry.parameters} TEXT\n" +
            ");"

    /**
     * Rows stored before this column existed read as not invalidated.
     */
    private val updateRemoteConfigParametersAddIsInvalidatedField =
        "ALTER TABLE ${RemoteConfigParametersEntry.tableName} ADD COLUMN ${RemoteConfigParametersEntry.isInvalidated} INTEGER DEFAULT 0"

    /**
     * Has no DEFAULT, so rows that already exist read NULL for eltenixIdTimestamp until something
     * writes a value.
     */
    private val updateIdentifiersTable = "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    /**
     * Because of DEFAULT 1, every row already in deviceIdentifiers when the column is added reads
     * isValid = 1, and so do new rows that omit the column.
     */
    private val updateIdentifiersTableAddIsValidField = "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"
}
