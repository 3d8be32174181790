/*
 * Fixes the stored number for each type; fromLong maps back, throwing NoSuchElementException
 * otherwise.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

enum class LevelResourceType(val value: Long) {
    Earned(0),
    Bought(1),
    Spent(2);

    companion object {
        fun fromLong(value: Long) = values().first { it.value == value }
    }
}
