package com.eltenix.analytics.internal.storage.sqlite

/**
 * How SqlCommand.getRecord reads a selected column back into a SqlValue.
 */
sealed class ColumnType

object ColumnTypeBoolean : ColumnType()
object ColumnTypeInt : ColumnType()
object ColumnTypeIntOrNull : ColumnType()
object ColumnTypeLong : ColumnType()
object ColumnTypeLongOrNull : ColumnType()
object ColumnTypeString : ColumnType()
object ColumnTypeStringOrNull : ColumnType()
object ColumnTypeDouble : ColumnType()
object ColumnTypeDoubleOrNull : ColumnType()
