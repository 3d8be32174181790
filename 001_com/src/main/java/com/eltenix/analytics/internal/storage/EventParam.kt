/*
 * Pairs a column name with its SQL value for queries and rows.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class EventParam(val name: String, var value: SqlValue)
