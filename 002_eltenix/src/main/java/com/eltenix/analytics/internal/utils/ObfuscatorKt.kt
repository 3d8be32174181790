/*
 * Shifts every character of a string up by one code unit.
 */
package com.eltenix.analytics.internal.utils

fun String.offsetCharacterByOne(): String {
    var chars = ""
    // Empty input gives an empty range and returns "".
    for (i in 0..length - 1) {
        chars+= this[i].inc()
    }
    return chars
}
