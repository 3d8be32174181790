/*
 * Typed column values for SQLite reads and WHERE arguments, where the OrNull variants allow a null
 * payload. The nested names shadow Kotlin's built-in types, so the fields spell out kotlin.Int and
 * the like.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class SqlValue {
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class String(val string: kotlin.String) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class StringOrNull(val string: kotlin.String?) : SqlValue()
}
