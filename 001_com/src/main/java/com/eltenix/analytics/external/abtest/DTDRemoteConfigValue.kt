/*
 * Wraps one config value of any type together with its source and converts it on demand. Each
 * getter checks the runtime type in turn. Strings are parsed, and unparsable text gives zero.
 * Types not listed give null for the string form, zero for numbers and false for Boolean.
 */
package com.eltenix.analytics.external.abtest

import java.util.Locale

class DTDRemoteConfigValue(internal var value: Any, internal var localSource: DTDRemoteConfigSource) {

    fun getSource() = localSource

    /**
     * Only a value of an unlisted type gives null here.
     */
    fun getStringValue(): String? {
        return when (value) {
            is Int -> value.toString()
            is Long -> value.toString()
            is Float -> value.toString()
            is Double -> value.toString()
            is Boolean -> if (value as Boolean) "true" else "false"
            is String -> value as? String
            else -> null
        }
    }

    /**
     * Booleans become 1f or 0f; "abc" gives 0f.
     */
    fun getFloatValue(): Float {
        return when (value) {
            is Int -> (value as Int).toFloat()
            is Long -> (value as Long).toFloat()
            is Float -> value as Float
            is Double -> (value as Double).toFloat()
            is Boolean -> if (value as Boolean) 1f else 0f
            is String -> (value as String).toFloatOrNull() ?: 0f
            else -> 0f
        }
    }

    fun getDoubleValue(): Double {
        return when (value) {
            is Int -> (value as Int).toDouble()
            is Long -> (value as Long).toDouble()
            is Float -> (value as Float).toDouble()
            is Double -> value as Double
            is Boolean -> if (value as Boolean) 1.0 else 0.0
            is String -> (value as String).toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * Fractions truncate toward zero, so -2.7 gives -2, and "2.5" fails toIntOrNull and gives 0. A
     * Long above the Int range wraps, while a Float or Double above it clamps to the Int limit.
     */
    fun getIntValue(): Int {
        return when (value) {
            is Int -> value as Int
            is Long -> (value as Long).toInt()
            is Float -> (value as Float).toInt()
            is Double -> (value as Double).toInt()
            is Boolean -> if (value as Boolean) 1 else 0
            is String -> (value as String).toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun getLongValue(): Long {
        return when (value) {
            is Int -> (value as Int).toLong()
            is Long -> value as Long
            is Float -> (value as Float).toLong()
            is Double -> (value as Double).toLong()
            is Boolean -> if (value as Boolean) 1L else 0L
            is String -> (value as String).toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Text is matched case-insensitively, so "Yes" gives true and "" gives false. Numeric text
     * compares with zero: "0" gives false. Any other text, such as "maybe", gives true.
     */
    fun getBooleanValue(): Boolean {
        return when (value) {
            is Int -> value as Int != 0
            is Long -> value as Long != 0L
            is Float -> value as Float != 0f
            is Double -> value as Double != 0.0
            is Boolean -> value as Boolean
            is String -> when ((value as String).lowercase(Locale.ROOT)) {
                "", "f", "n", "no", "false" -> false
                "t", "y", "yes", "true" -> true
                else -> (value as String).toIntOrNull()?.let { it != 0 } ?: true
            }
            else -> false
        }
    }
}
