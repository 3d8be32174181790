/*
 * Maps audience key strings, ignoring case, to constants; getConditionType returns null for
 * unknown keys.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class AudienceKeys(val value: String) {
    DI("di"),
    BACKEND("backend"),
    PL("pl");

    companion object {
        fun getConditionType(key: String): AudienceKeys? =
            values().find { it.value.equals(key, true) }
    }
}
