/*
 * Enumerates the comparison operators used in A/B-test conditions, each paired with its exact text
 * form.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal enum class AbTestsConditions(val value: String) {
    IN("IN"),
    NOT_IN("NOT IN"),
    LESS("<"),
    MORE(">"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    BOOLEAN("boolean");

    companion object {
        /**
         * Looks up an entry by exact, case-sensitive match on value and returns null for unknown
         * text.
         */
        fun contains(key: String): AbTestsConditions? {
            return entries.firstOrNull {
                it.value == key
            }
        }
    }
}
