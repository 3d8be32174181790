/*
 * Lists the reserved people property names with their canonical lowercase strings; contains
 * matches case-insensitively and returns null when no name matches.
 */
package com.eltenix.analytics.internal.modues.people

internal enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {
        fun contains(key: String): PeopleReservedKeys? {
            return values().firstOrNull { it.value.equals(key, ignoreCase = true) }
        }
    }
}
