package com.eltenix.analytics.internal.validator

/**
 * Cuts strings that are too long to their permitted length, with a warning.
 */
internal interface IBounder {

    fun maxStringLength(method: String, argument: String, value: String?, max: Int): String?

    fun maxNotNullStringLength(method: String, argument: String, value: String, max: Int): String
}
