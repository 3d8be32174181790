/*
 * Gives the table name usersTemp as one compile-time constant.
 */
package com.eltenix.analytics.internal.storage.sqlite

object UserEntryTemp {
    internal const val tableName = "usersTemp"
}
