/*
 * Turns lists of EventParam into SQLite inputs: either ContentValues keyed by param name, or a
 * plain string array in list order. Both functions first copy each param into a ParamSnapshot,
 * then branch on its SqlValue variant, and any variant not listed is dropped.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Puts each param into this ContentValues and returns the same object for chaining; a repeated
 * name overwrites the earlier value, since ContentValues is keyed by name.
 */
fun ContentValues.addValues(params: List<EventParam>): ContentValues {
    params.map(::ParamSnapshot).forEach { param ->
        when (param.value) {
            is SqlValue.Int -> put(param.name, param.value.anInt)
            is SqlValue.Long -> put(param.name, param.value.aLong)
            is SqlValue.Double -> put(param.name, param.value.aDouble)
            is SqlValue.Boolean -> put(param.name, param.value.aBoolean)
            is SqlValue.String -> put(param.name, param.value.string)
            is SqlValue.IntOrNull -> put(param.name, param.value.anInt)
            is SqlValue.LongOrNull -> put(param.name, param.value.aLong)
            is SqlValue.DoubleOrNull -> put(param.name, param.value.aDouble)
            is SqlValue.StringOrNull -> put(param.name, param.value.string)
            else -> {}
        }
    }
    return this
}

fun List<EventParam>.toStringArray(): Array<String> {
    val list = mutableListOf<String>()

    map(::ParamSnapshot).forEach { param ->
        when (param.value) {
            is SqlValue.Int -> list.add(param.value.anInt.toString())
            is SqlValue.Long -> list.add(param.value.aLong.toString())
            is SqlValue.Double -> list.add(param.value.aDouble.toString())
            is SqlValue.Boolean -> if (param.value.aBoolean) list.add("1") else list.add("0")
            is SqlValue.String -> list.add(param.value.string)
            is SqlValue.IntOrNull -> list.add(param.value.anInt.toString())
            is SqlValue.LongOrNull -> list.add(param.value.aLong.toString())
            is SqlValue.DoubleOrNull -> list.add(param.value.aDouble.toString())
            is SqlValue.StringOrNull -> list.add(param.value.string.toString())
            else -> {}
        }
    }

    // The array has one entry per matched param, so a skipped variant shortens it and shifts every
    // later position.
    return list.toTypedArray()
}

/**
 * EventParam.value is a var, which Kotlin cannot smart-cast inside the when blocks above; this
 * read-only copy of a param can be.
 */
private class ParamSnapshot(param: EventParam) {
    val name: String = param.name
    val value: SqlValue = param.value
}
