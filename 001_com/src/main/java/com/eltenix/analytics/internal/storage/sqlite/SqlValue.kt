/*
 * Holds one typed value for SQLite storage. Each type has a non-null variant and, except Boolean,
 * a nullable one, and the sealed set lets a when check every case.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal sealed class SqlValue {
    /**
     * Nested names such as String and Int shadow the Kotlin types inside this class, so the fields
     * spell out the kotlin. prefix.
     */
    data class StringOrNull(val string: kotlin.String?) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
    data class String(val string: kotlin.String) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
}
