/*
 * Lists the comparison operators an A/B test condition may use, each tied to its text form.
 */
package com.eltenix.analytics.internal.domain.events.abTests

//"IN" | "NOT IN" | "<" | ">" | "==" | "!=" | ">=" | "<=" | "boolean"
@Suppress("EnumEntryName")
enum class AbTestsConditions(val value: String) {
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
         * Matches the text exactly and case-sensitively, so "in" gives null rather than IN.
         */
        fun contains(key: String): AbTestsConditions? {
            return values().firstOrNull { it.value.equals(key, false) }
        }
    }

}
