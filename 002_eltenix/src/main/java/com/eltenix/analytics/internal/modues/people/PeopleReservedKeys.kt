/*
 * Lists the reserved people keys with their internal names. Its contains function looks a key up
 * ignoring case and returns null for any other key.
 */
package com.eltenix.analytics.internal.modues.people

enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {
        fun contains(key: String): PeopleReservedKeys? {
            for (reservedKey in values())
                if (reservedKey.value.equals(key, true))
                    return reservedKey
            return null
        }
    }
}
