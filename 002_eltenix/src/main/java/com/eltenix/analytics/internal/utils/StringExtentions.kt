/*
 * Adds two String extensions for shifting characters and checking advertising IDs.
 */
package com.eltenix.analytics.internal.utils

fun String.offsetCharacterByOne(): String {
    var result = ""

    for (i in 0 until this.length) {
        // Each Char plus one gives the next code unit, so "az" becomes "b{".
        val char = this[i] + 1
        result += char
    }

    return result
}

fun String.isInvalidAdvertisingId(): Boolean {
    // An empty string, or one of only dashes, also counts as invalid.
    return this.replace("-", "").all { it == '0' }
}
