/*
 * Caps string arguments at a maximum length and strips invisible control characters. A value that
 * is too long is cut to its first max characters, with a warning naming the method and argument.
 * Shorter values and null pass through unchanged.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

internal object Bounder: IBounder {
    /**
     * \p{C} matches the Unicode "other" category: control, format, private-use, surrogate and
     * unassigned code points.
     */
    private val regex = "\\p{C}".toRegex()

    override fun maxStringLength(
        method: String,
        argument: String,
        value: String?,
        max: Int
    ): String? {
        if (value == null) return null
        else {
            if (value.length > max) {
                Logger.warning("In the $method method problem has occurred:\n\t$argument: $value" +
                        " is longer than it is permitted.\n\tThe string was truncated to length '$max'!", null)
                // With max 3, "abcdef" becomes "abc". A negative max makes substring throw.
                return value.substring(0, max)
            }
            return value
        }
    }

    override fun maxNotNullStringLength(
        method: String,
        argument: String,
        value: String,
        max: Int
    ): String {
        if (value.length > max) {
            Logger.warning("In the $method method problem has occurred:\n\t$argument: $value" +
                    " is longer than it is permitted.\n\tThe string was truncated to length '$max'!", null)
            return value.substring(0, max)
        }
        return value
    }

    fun deleteNonPrintCharacters(value: String?): String? {
        if (value == null) return null
        // Null stays null, and a string made only of such characters becomes empty.
        return value.replace(regex, "")
    }

}
