/*
 * Holds a mutable list of currency codes that starts empty.
 */
package com.eltenix.analytics.internal.validator

internal class CurrencyValidator {
    val validCurrencies: MutableList<String> = arrayListOf()
}
